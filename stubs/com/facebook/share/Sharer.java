// Stand-in for the Facebook SDK's Sharer (the SDK is not on this machine): holds the result of a
// share. Tests make one for ShareDialog.setNextResult.
package com.facebook.share;

public interface Sharer {
    class Result {
        private final String postId;

        public Result(String postId) {
            this.postId = postId;
        }

        public String getPostId() {
            return postId;
        }
    }
}
