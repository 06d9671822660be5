/*
 * Small wrappers that each hold one value, set in the constructor and never reassigned. PostBox,
 * PostHolder and StringHolder expose it through a getter.
 */
package com.solderia.rippleeffectmaker.util;

import com.solderia.rippleeffectmaker.models.Post;

public class ValueHolders {
    /**
     * Same shape as PostHolder, but a separate type, so one cannot be passed where the other is
     * expected.
     */
    public static class PostBox {
        private Post post;

        public PostBox(Post post) {
            this.post = post;
        }

        public Post getPost() {
            return post;
        }
    }


    public static class PostHolder {
        private Post post;

        public PostHolder(Post post) {
            this.post = post;
        }

        public Post getPost() {
            return post;
        }
    }


    public static class TextHolder {
        private String text;

        public TextHolder(String text) {
            this.text = text;
        }
    }


    public static class StringHolder {
        private String text;

        public StringHolder(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
