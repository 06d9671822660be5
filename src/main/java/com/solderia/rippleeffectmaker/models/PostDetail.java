/*
 * Single-post response with the Post under "body.post"; getPost returns null when the body is
 * absent.
 */
package com.solderia.rippleeffectmaker.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PostDetail extends Base {

    @SerializedName("body")
    private Body body;

    public Post getPost() {

        return body != null ? body.post : null;
    }

    public static class Body implements Serializable {

        private static final long serialVersionUID = 1L;

        @SerializedName("post")
        private Post post;
    }

}
