/*
 * Base-derived response type that adds no fields or methods of its own.
 */
package com.solderia.rippleeffectmaker.models;

public class PostResponse extends Base {

    private static final long serialVersionUID = 1L;
}
