/*
 * The place of the visible signature that the user chose: a one-based page number and a
 * rectangle in PDF points, with its origin at the lower-left corner as PDF user space has it.
 * PdfPlacementDialog creates it, PdfSigner draws the stamp there and Main names the page.
 */
package com.zenrelor.signagent;

final class SignaturePlacement {
    final int page;
    final float x;
    final float y;
    final float width;
    final float height;

    SignaturePlacement(int page, float x, float y, float width, float height) {
        this.page = page;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
