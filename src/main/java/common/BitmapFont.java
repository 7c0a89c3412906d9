/*
 * Renders text from bitmap glyph strips split over three pages, each made of a PNG image and a
 * metrics resource listing its characters and their widths. load builds each page's character
 * string and x offsets. drawString and stringWidth find each character in the first page that
 * holds it and advance by its width plus letterSpacing; spaces advance by spaceWidth. wrapText
 * splits text into lines using stringWidth. nextChar and prevChar step through the pages'
 * characters in order, with a space between the last character and the first.
 */
package common;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class BitmapFont {
    private static boolean initialized = false;

    /**
     * Per page, glyphX[i] is the left edge of glyph i in the page image, the running sum of the
     * widths before it.
     */
    private int[][] glyphX;

    public int spaceWidth = 3;

    private byte[][] glyphWidths;

    private Image[] pageImages;

    /**
     * Per page, the characters in glyph order; a character's position here indexes glyphX and
     * glyphWidths. A null entry means that page's metrics failed to load, and lookups skip it.
     */
    private String[] pageChars;

    public int letterSpacing = 0;

    private int extraGap = 0;

    private int maxAdvance = 0;

    private BitmapFont() {
    }

    /**
     * Returns null only when the page 0 image cannot be created. A failure while reading a page's
     * metrics leaves that page's characters null. A failure creating the image for page 1 or 2
     * ends the loop and leaves the later pages unset.
     */
    public static BitmapFont load(MIDlet midlet, String resBase, int rows,
            int cols) {
        BitmapFont font = null;
        font = new BitmapFont();
        font.extraGap = 0;

        try {
            font.pageChars = new String[3];
            font.pageImages = new Image[3];
            font.glyphX = new int[3][];
            font.glyphWidths = new byte[3][];

            for (int page = 0; page < 3; ++page) {
                font.pageImages[page] = Image.createImage(resBase + "_" + page
                        + ".png");

                StringBuffer sb = new StringBuffer();

                // Page data: glyph count, spacing byte, then each glyph's characters and width
                DataInputStream dis = new DataInputStream(midlet.getClass()
                        .getResourceAsStream(resBase + "_" + page));

                try {
                    // The count is read as a signed byte, so values above 127 come out negative.
                    byte glyphCount = dis.readByte();

                    // Only page 0's spacing byte sets letterSpacing; the other pages' bytes are
                    // read just to keep the stream in step.
                    if (page == 0)
                        font.letterSpacing = dis.readByte();
                    else
                        dis.readByte();

                    // One slot more than the glyph count, so that glyphX[i + 1] can hold the right
                    // edge of the last glyph.
                    font.glyphX[page] = new int[glyphCount + 1];

                    font.glyphWidths[page] = new byte[glyphCount + 1];

                    for (int i = 0; i < glyphCount; ++i) {
                        sb.append(dis.readUTF());

                        font.glyphWidths[page][i] = dis.readByte();

                        if (font.maxAdvance < font.glyphWidths[page][i])
                            font.maxAdvance = font.glyphWidths[page][i];

                        // Running sum: widths 5, 3 and 6 give left edges 0, 5 and 8, and an end at
                        // 14.
                        font.glyphX[page][i + 1] = font.glyphX[page][i]
                                + font.glyphWidths[page][i];
                    }

                    dis.close();

                    // Set only after the whole page has been read, so a page that throws partway
                    // through stays null and lookups skip it.
                    font.pageChars[page] = sb.toString();
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            if ((font.pageImages == null) || (font.pageImages[0] == null))
                font = null;
        }
        return font;
    }

    /**
     * Flag bits are tested independently, and set bits add up. HCENTER centres horizontally,
     * RIGHT right-aligns, BOTTOM lifts by a full line, and BASELINE and VCENTER each lift by half
     * a line.
     */
    public final void drawString(Graphics g, String text, int x, int y, int flags) {
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            x -= (stringWidth(text) >> 1);
        }

        if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            x -= stringWidth(text);
        }

        if ((flags & Graphics.BASELINE) == Graphics.BASELINE) {
            y -= (getLineHeight() >> 1);
        }

        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
            y -= getLineHeight();
        }

        if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
            y -= (getLineHeight() / 2);
        }

        // After the page loop, this is -1 when no loaded page had the character; that character is
        // logged and skipped without moving currentX.
        int charIndex = -1;

        int currentX = x;

        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {

                for (int page = 0; page < pageChars.length; ++page) {
                    if (pageChars[page] != null) {
                        charIndex = pageChars[page].indexOf(text.charAt(i));
                        if (charIndex != -1) {
                            // Copies the glyph's column strip, at the full image height, from the
                            // page image to currentX.
                            g.drawRegion(pageImages[page],
                                    glyphX[page][charIndex], 0,
                                    glyphWidths[page][charIndex],
                                    pageImages[page].getHeight(), 0, currentX,
                                    y, Graphics.TOP | Graphics.LEFT);

                            currentX += glyphWidths[page][charIndex]
                                    + extraGap + letterSpacing;
                            break;
                        }
                    }
                }

                if (charIndex == -1) {
                    System.out.println("Not_found: " + text.charAt(i));
                }
            } else {
                // A space never draws a glyph and adds spaceWidth without letterSpacing.
                currentX += spaceWidth;
            }
        }
    }

    /**
     * Returns the character after prev in page order, moving into the next page at the end of a
     * page. After the last glyph of the last page it returns a space. For any character not found,
     * a space included, it returns page 0's first glyph, so with all pages loaded, repeated calls
     * cycle through every glyph and a space.
     */
    public final char nextChar(char prev) {
        for (int page = 0; page < pageChars.length; ++page) {
            if (pageChars[page] != null) {
                int i = pageChars[page].indexOf(prev);
                if (i != -1) {
                    if (i == pageChars[page].length() - 1) {
                        if (page == pageChars.length - 1)
                            return ' ';
                        else
                            return pageChars[page + 1].charAt(0);
                    } else {
                        return pageChars[page].charAt(i + 1);
                    }
                }
            }
        }
        return pageChars[0].charAt(0);
    }

    /**
     * Mirror of nextChar: before page 0's first glyph it returns a space, and for a character not
     * found, a space included, it returns the last glyph of the last page.
     */
    public final char prevChar(char next) {
        for (int page = 0; page < pageChars.length; ++page) {
            if (pageChars[page] != null) {
                int i = pageChars[page].indexOf(next);
                if (i != -1) {
                    if (i == 0) {
                        if (page == 0)
                            return ' ';
                        else
                            return pageChars[page - 1].charAt(pageChars[page - 1]
                                    .length() - 1);
                    } else {
                        return pageChars[page].charAt(i - 1);
                    }
                }
            }
        }
        return pageChars[pageChars.length - 1].charAt(pageChars[pageChars.length - 1]
                .length() - 1);
    }

    /**
     * Uses page 0's image height for every line.
     */
    public final int getLineHeight() {
        return pageImages[0].getHeight();
    }

    /**
     * Uses the same advances as drawString, so the result includes letterSpacing after the last
     * glyph; characters on no page add nothing.
     */
    public final int stringWidth(String text) {
        int currentX = 0;
        int charIndex = -1;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) != ' ') {
                for (int page = 0; page < pageChars.length; ++page) {
                    if (pageChars[page] != null) {
                        charIndex = pageChars[page].indexOf(text.charAt(i));
                        if (charIndex != -1) {
                            currentX += glyphWidths[page][charIndex]
                                    + extraGap + letterSpacing;
                            break;
                        }
                    }
                }
            } else {
                currentX += spaceWidth;
            }
        }
        return currentX;
    }

    /**
     * Breaks text at spaces into lines, keeping each word's trailing space. A word moves to a new
     * line only when the current line is non-empty, so a word wider than width stays whole on its
     * own line. With 5 px letters, 3 px spaces and width 40, "aaaa bbbb cccc" gives "aaaa ", "bbbb
     * " and "cccc", because each pair measures 46 or 43.
     */
    public final String[] wrapText(String text, int width) {
        Vector vLines = new Vector();

        StringBuffer line = new StringBuffer();

        StringBuffer word = new StringBuffer();

        for (int i = 0; i < text.length(); ++i) {
            char currentChar = text.charAt(i);

            if (currentChar == ' ') {
                word.append(currentChar);
                if (line.length() > 0 && stringWidth(line.toString() + word.toString()) > width) {
                    vLines.addElement(line.toString());
                    line = word;
                } else {
                    line.append(word);
                }

                word = new StringBuffer();
            } else if (currentChar == '\r') {
                // '\r' forces a line break
                if (line.length() > 0 && stringWidth(line.toString() + word.toString()) > width) {
                    vLines.addElement(line.toString());

                    vLines.addElement(word.toString());
                } else {
                    vLines.addElement(line.toString() + word.toString());
                }

                line = new StringBuffer();
                word = new StringBuffer();
            } else {
                word.append(currentChar);
            }

        }

        // Flushes the last line and word the same way; empty text yields one empty string.
        if (line.length() > 0 && stringWidth(line.toString() + word.toString()) > width) {
            vLines.addElement(line.toString());

            vLines.addElement(word.toString());
        } else {
            vLines.addElement(line.toString() + word.toString());
        }

        String[] lines = new String[vLines.size()];

        vLines.copyInto(lines);

        return lines;
    }
}
