// Stand-in for the Cocos engine's activity base (plain engine stand-in: no engine or script runs in it).
package com.cocos.lib;

import android.app.Activity;

public class CocosActivity extends Activity {
}
