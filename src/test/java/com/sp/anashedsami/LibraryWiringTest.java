/*
 * Checks two pieces of library setup through their visible effect: that the Glide instance built
 * from the application uses ARGB_8888 decoding, and that CustomCheckboxPreference lets a long
 * title wrap onto several lines.
 */
package com.sp.anashedsami;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LibraryWiringTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesTheAppModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(context);
        // Glide keeps the decode format to itself; its default is PREFER_RGB_565.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    /**
     * Native graphics mode gives real text measurement, so the line count depends on the width.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void checkboxPreferenceTitleWraps() {
        // Inflated against a throwaway parent with attachToRoot false, so layout params come from
        // the parent while the view stays detached.
        View view = LayoutInflater.from(context).inflate(
                android.support.v7.preference.R.layout.preference, new FrameLayout(context), false);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A checkbox preference title long enough to need more than one line");
        // Binding is where the preference sets up the title view.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        TextView title = view.findViewById(android.R.id.title);
        // A fixed 200-pixel width with unbounded height makes a title that can wrap take more than
        // one line.
        title.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertTrue(title.getLineCount() > 1);
    }
}
