/*
 * Checks by reflection that every public int field of Drawables, Layouts and Strings is a resource
 * id whose entry name equals the field's name, and that it resolves to a usable resource of the
 * matching type. A drawable must load, a layout must inflate at least one view, and a string must
 * be non-empty.
 */
package app.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void eachIdResolvesToItsNamedResource() throws IllegalAccessException {
        // The AppCompat light theme is wrapped around the application so that theme attributes
        // used by the layouts resolve when they are inflated below.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                androidx.appcompat.R.style.Theme_AppCompat_Light);
        Resources resources = context.getResources();
        for (Class<?> ids : new Class<?>[]{Drawables.class, Layouts.class, Strings.class}) {
            // getFields returns only public fields; getInt(null) also needs each one to be static
            // and int-typed, or it throws and the test fails.
            for (Field field : ids.getFields()) {
                int id = field.getInt(null);
                String name = field.getName();
                // Here the field name is the expected value, so a field named icon must point to
                // an entry named icon.
                assertEquals(name, resources.getResourceEntryName(id));
                if (ids == Drawables.class) {
                    assertEquals("drawable", resources.getResourceTypeName(id));
                    assertNotNull(name, context.getDrawable(id));
                } else if (ids == Layouts.class) {
                    assertEquals("layout", resources.getResourceTypeName(id));
                    FrameLayout parent = new FrameLayout(context);
                    // With attachToRoot true the layout's root is added to the parent, so a child
                    // count above zero shows that something was inflated.
                    LayoutInflater.from(context).inflate(id, parent, true);
                    assertTrue(name, parent.getChildCount() > 0);
                } else {
                    assertEquals("string", resources.getResourceTypeName(id));
                    assertFalse(name, resources.getString(id).isEmpty());
                }
            }
        }
    }
}
