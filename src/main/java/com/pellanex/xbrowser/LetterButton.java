/*
 * Shows one letter tile cut from the bookmarks screen's alphabet strip, drawn at alpha 150 when
 * detached and opaque when attached.
 */
package com.pellanex.xbrowser;

import unnamed.Attachable;
import unnamed.GraphicsContext;
import unnamed.Widget;

class LetterButton extends Widget implements Attachable {

    private final BookmarksScreen imageSource;
    unnamed.BitmapImage glyph;

    /**
     * The alphabet icon holds 26 stacked tiles, and a lowercase character's tile starts at
     * (character − 'a') × tileHeight. A 520-pixel icon gives tiles 20 high, so 'c' starts at 40.
     * The button starts dimmed.
     */
    private LetterButton(BookmarksScreen source, char character) {
        super(0, 0, 0, 0, 0);
        this.imageSource = source;
        int iconWidth = BookmarksScreen.getAlphabetIcon(source).getSourceWidth();
        int tileHeight = BookmarksScreen.getAlphabetIcon(source).getSourceHeight() / 26;
        this.setSize(iconWidth, tileHeight);
        int offset = (character - 97) * tileHeight;
        this.glyph = unnamed.BitmapImage.crop(BookmarksScreen.getAlphabetIcon(source), 0, offset, iconWidth, tileHeight, 0);
        this.glyph.setCached(true);
        this.detach();
    }

    protected void paint(GraphicsContext g) {
        this.glyph.draw(g, 0, 0, 0x14);
    }

    protected boolean update() {
        return false;
    }

    public void show() {
    }

    public void hide() {
    }

    public void detach() {
        this.glyph.setAlpha(150);
    }

    public void attach() {
        this.glyph.setAlpha(0xff);
    }

    LetterButton(BookmarksScreen source, char character, Config config) {
        this(source, character);
    }
}
