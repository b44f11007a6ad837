// Stand-in for the Facebook SDK's GameRequestContent (the SDK is not on this machine): what a game
// request says and to whom.
package com.facebook.share.model;

/**
 * Holds only a title, a message and one recipient, while the SDK's GameRequestContent also carries
 * fields such as action type and data.
 */
public final class GameRequestContent {
    private final String message;
    private final String to;
    private final String title;

    private GameRequestContent(Builder builder) {
        this.message = builder.message;
        this.to = builder.to;
        this.title = builder.title;
    }

    public static class Builder {
        private String message;
        private String to;
        private String title;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setTo(String to) {
            this.to = to;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }

    @Override
    public String toString() {
        return "GameRequestContent{title=" + title + ", message=" + message + ", to=" + to + "}";
    }
}
