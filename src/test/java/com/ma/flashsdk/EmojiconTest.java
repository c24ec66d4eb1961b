/*
 * Checks the People emoji table by its size and by the text of a few entries. Also checks that an
 * EmojiconSpan first draws its resource at the requested size and later swaps in a downloaded
 * image scaled to the same bounds.
 */
package com.ma.flashsdk;

import static com.ma.flashsdk.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;

import com.bumptech.glide.Glide;
import com.ma.flashsdk.emojicon.EmojiconSpan;
import com.ma.flashsdk.emojicon.emoji.People;

import catalog.CatalogServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EmojiconTest {

    @Test
    public void peopleListsItsEmojiAsText() {
        // The test expects 190 entries, and its samples cover entries stored as a surrogate pair
        // as well as entries stored as a single char.
        assertEquals(190, People.DATA.length);
        assertEquals(new String(Character.toChars(0x1F777)), People.DATA[0].getEmoji());
        assertEquals("\uD83D\uDE04", People.DATA[1].getEmoji());
        assertEquals("\u263a", People.DATA[5].getEmoji());
        assertEquals(new String(Character.toChars(0x1F4AD)), People.DATA[189].getEmoji());
    }

    @Test
    public void spanDrawsItsResourceUntilTheAvatarIsDownloaded() throws Exception {
        CatalogServer catalog = TestSupport.startCatalog();
        try {
            EmojiconSpan span = new EmojiconSpan(RuntimeEnvironment.getApplication(), R.drawable.placeholder_screen, 40);
            SpannableString text = new SpannableString("a :) b");
            text.setSpan(span, 2, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The span's width is the size given to the constructor, 40, whatever the paint.
            assertEquals(40, span.getSize(new Paint(), text, 2, 4, null));
            Drawable resource = span.getDrawable();
            assertEquals(R.drawable.placeholder_screen, shadowOf(resource).getCreatedFromResId());
            assertEquals(new Rect(0, 0, 40, 40), resource.getBounds());
            EmojiconSpan other = new EmojiconSpan(RuntimeEnvironment.getApplication(), R.drawable.placeholder_call, 40);
            assertEquals(R.drawable.placeholder_call, shadowOf(other.getDrawable()).getCreatedFromResId());

            // Until the download finishes, getDrawables hands back this same resource drawable.
            assertSame(resource, span.getDrawables());
            // The drawable changes only when the downloaded image arrives, so the wait ends on a
            // new instance.
            waitFor("the avatar", () -> span.getDrawable() != resource);
            BitmapDrawable avatar = (BitmapDrawable) span.getDrawable();
            assertEquals(52, avatar.getBitmap().getWidth());
            assertEquals(52, avatar.getBitmap().getHeight());
            // The 52 by 52 download is drawn in the same 40 by 40 box as the resource before it.
            assertEquals(new Rect(0, 0, 40, 40), avatar.getBounds());
        } finally {
            Glide.tearDown();
            catalog.stop();
        }
    }
}
