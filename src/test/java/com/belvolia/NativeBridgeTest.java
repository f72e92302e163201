package com.belvolia;

import org.junit.Test;

public class NativeBridgeTest {

    /** Loading libGlKedIFl and binding the hook would throw UnsatisfiedLinkError. */
    @Test
    public void classesab0LoadsItsLibraryAndReturns() {
        NativeBridge.classesab0(1);
    }
}
