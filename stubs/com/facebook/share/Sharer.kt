// Stand-in for Facebook share: the result a finished share hands to its callback.
package com.facebook.share

interface Sharer {
    class Result(val postId: String?)
}
