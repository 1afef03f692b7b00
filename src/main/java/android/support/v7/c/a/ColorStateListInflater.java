/*
 * Parses a selector element into a ColorStateList. It skips ahead to the first start tag, requires
 * it to be "selector", then walks only its direct "item" children. Each item adds a state spec and
 * a colour to two parallel lists, kept in document order because a ColorStateList takes the first
 * spec that matches. Attributes resolve through the theme when one is given, otherwise through the
 * plain resources.
 */
package android.support.v7.c.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Inflates a ColorStateList from a &lt;selector&gt; of &lt;item android:color android:alpha
 * android:state_...&gt; entries, for the API levels that lack the themed framework call.
 */
final class ColorStateListInflater {
    /**
     * Index 0 is read as the colour and index 1 as the alpha multiplier, so this order must match
     * the getColor and getFloat indexes below.
     */
    private static final int[] ITEM_ATTRS = {android.R.attr.color, android.R.attr.alpha};

    public static ColorStateList inflate(Resources resources, XmlPullParser parser, Resources.Theme theme)
            throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // Skips the prolog, comments and text. It stops at the first element or at end of
        // document, and the check below rejects the end-of-document case.
        while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
        }
        if (type != XmlPullParser.START_TAG || !"selector".equals(parser.getName())) {
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + parser.getName());
        }
        ArrayList<int[]> stateSpecs = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        // The depth of the selector's direct children. The loop ends at the END_TAG that brings
        // depth back below it, which is the selector's own closing tag. Elements nested deeper are
        // skipped.
        int innerDepth = parser.getDepth() + 1;
        int depth;
        while ((type = parser.next()) != XmlPullParser.END_DOCUMENT
                && ((depth = parser.getDepth()) >= innerDepth || type != XmlPullParser.END_TAG)) {
            if (type != XmlPullParser.START_TAG || depth > innerDepth || !"item".equals(parser.getName())) {
                continue;
            }
            TypedArray values = theme == null ? resources.obtainAttributes(attrs, ITEM_ATTRS)
                    : theme.obtainStyledAttributes(attrs, ITEM_ATTRS, 0, 0);
            // A missing color falls back to magenta. A missing alpha falls back to 1.0, which
            // keeps the colour's own alpha.
            int color = values.getColor(0, Color.MAGENTA);
            float alpha = values.getFloat(1, 1.0f);
            values.recycle();
            // Every attribute other than color and alpha is a state: state_x="true" adds +x,
            // "false" adds -x.
            int[] states = new int[attrs.getAttributeCount()];
            int count = 0;
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                int name = attrs.getAttributeNameResource(i);
                if (name != android.R.attr.color && name != android.R.attr.alpha) {
                    states[count++] = attrs.getAttributeBooleanValue(i, false) ? name : -name;
                }
            }
            // trimStateSet keeps the first count entries. An item with no state attributes gets an
            // empty spec, which matches any state.
            stateSpecs.add(StateSet.trimStateSet(states, count));
            // Example: color 0x80FF0000 (alpha 128) with alpha 0.5 gives round(64.0) = 64, stored
            // as 0x40FF0000. The clamp stops an alpha above 1 from pushing the value past 255.
            int alphaValue = Math.round(Color.alpha(color) * alpha);
            colors.add((color & 0xFFFFFF) | (Math.min(255, Math.max(0, alphaValue)) << 24));
        }
        // Unboxes the colours into the int array the constructor needs, index-aligned with the
        // spec array.
        int[] colorArray = new int[colors.size()];
        for (int i = 0; i < colorArray.length; i++) {
            colorArray[i] = colors.get(i);
        }
        return new ColorStateList(stateSpecs.toArray(new int[stateSpecs.size()][]), colorArray);
    }
}
