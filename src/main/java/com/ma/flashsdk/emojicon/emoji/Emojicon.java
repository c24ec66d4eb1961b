/*
 * Holds one emoji's text: fromCodePoint builds it from a code point, which becomes a surrogate
 * pair above U+FFFF, and fromChar builds it from a single char.
 */
package com.ma.flashsdk.emojicon.emoji;

/**
 * One emoji, held as its text.
 */
public class Emojicon {

    private String emoji;



    public String getEmoji() {
        return emoji;
    }



    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = new String(Character.toChars(codePoint));
        return emojicon;
    }

    public static Emojicon fromChar(char ch) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = Character.toString(ch);
        return emojicon;
    }
}
