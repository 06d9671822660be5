/*
 * Unchecked exception signalling an SVG parse failure, carrying no message.
 */
package com.solderia.rippleeffectmaker.view.svg;

public class SVGParseException extends RuntimeException {
    public SVGParseException() {
    }
}
