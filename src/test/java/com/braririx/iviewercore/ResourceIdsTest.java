package com.braririx.iviewercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.braririx.droidviewer.R;

import java.lang.reflect.Field;

import org.junit.Test;

/** aapt must give each resource the number that the code holds for it (res/values/public.xml). */
public class ResourceIdsTest {

    @Test
    public void pinnedIdsMatchTheGeneratedR() throws Exception {
        int checked = 0;
        checked += compare(ViewIds.class, R.id.class);
        checked += compare(AttrIds.class, R.bool.class);
        checked += compare(IntegerIds.class, R.integer.class);
        checked += compare(DrawableIds.class, R.drawable.class);
        checked += compare(PrefsResourceIds.class, R.xml.class);
        checked += compare(ViewerResourceIds.class, R.raw.class);
        assertEquals(R.id.mainDisplayContainer, ViewIds.mainDisplayContainer);
        assertEquals(R.raw.default_gui, ViewerResourceIds.default_gui);
        assertTrue(checked >= 19);
    }

    private static int compare(Class<?> ids, Class<?> r) throws Exception {
        int n = 0;
        for (Field f : ids.getFields()) {
            Field generated;
            try {
                generated = r.getField(f.getName());
            } catch (NoSuchFieldException e) {
                continue; // a leftover id that no resource declares
            }
            assertEquals(ids.getSimpleName() + "." + f.getName(), f.getInt(null), generated.getInt(null));
            n++;
        }
        return n;
    }
}
