/*
 * Checks, under Robolectric, that each resource field of the app's R class and of two library R
 * classes carries the same integer as the field of the same type and name in ua.zalvovik.nova.R.
 * It also checks that the packed Resources table maps that integer back to the same type and entry
 * name.
 */
package ua.garsaza.control8plus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** The packed resource table keeps the numbers of the R classes of the first commit. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {
    @Test
    public void packedIdsAreThoseOfRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        for (Class<?> r : new Class<?>[]{R.class, androidx.lifecycle.runtime.R.class,
                com.google.android.play.core.client.R.class}) {
            for (Class<?> type : r.getDeclaredClasses()) {
                for (Field field : type.getDeclaredFields()) {
                    Field made;
                    try {
                        // Nested R classes are named Outer$type, so R.string.foo is paired with
                        // the field foo of ua.zalvovik.nova.R$string.
                        made = Class.forName("ua.zalvovik.nova.R$" + type.getSimpleName()).getField(field.getName());
                    } catch (ClassNotFoundException | NoSuchFieldException e) {
                        continue; // res does not define it: nothing uses it
                    }
                    int id = field.getInt(null);
                    String name = type.getSimpleName() + "/" + field.getName();
                    assertEquals(name, id, made.getInt(null));
                    assertEquals(name, type.getSimpleName() + "/" + field.getName(),
                            resources.getResourceTypeName(id) + "/" + resources.getResourceEntryName(id).replace('.', '_'));
                    checked++;
                }
            }
        }
        // Keeps the test from passing when most lookups are skipped because the other R class
        // lacks them.
        assertTrue(checked > 1000);
    }
}
