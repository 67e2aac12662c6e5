/*
 * Tests the Search activity's criteria object, searchParams, and the views that show it, using
 * SearchRig helpers to start the activity, sign in, click views and follow the count. The first
 * test stores a sort preference, signs in and checks the default criteria and their labels, that
 * exactly seven keys exist and that the clear link is hidden. The second adds one criterion,
 * clears everything through the confirmation dialog and expects the seven defaults and the
 * starting count back.
 */
package com.galmetra.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.galmetra.util.Utility;
import com.garvolix.galmetra.R;
import com.rey.material.app.Dialog;

import com.galmetra.TestServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The search form's live count, its defaults and clearing all criteria. */
@RunWith(RobolectricTestRunner.class)
public class SearchFormTest {
    @BeforeClass
    public static void server() {
        TestServer.base(); // before the first application, so that Url points at the stand-in
    }


    @Test
    public void startsWithTheDefaultsAndCountsThem() throws Exception {
        // The stored preference, in order##field form, is set before start so that the form takes
        // sortBy and sortOrder from it.
        Utility.setUserSortOpt(RuntimeEnvironment.getApplication(), "desc##dateCreated");
        SearchRig.signIn();
        Search search = SearchRig.start();

        assertEquals("forsale", search.searchParams.getString("adType"));
        assertEquals(73, search.searchParams.getJSONArray("country").getInt(0));
        assertEquals("dateCreated", search.searchParams.getString("sortBy"));
        assertEquals("desc", search.searchParams.getString("sortOrder"));
        assertEquals(search.getString(R.string.def_country), ((TextView) search.findViewById(R.id.maasubtxt)).getText().toString());
        // sortFields[0] is dateCreated descending
        assertEquals(search.getResources().getStringArray(R.array.searchsort_array)[0],
                ((TextView) search.findViewById(R.id.qsortsubtxt)).getText().toString());
        SearchRig.countFollows(search);
        // only default criteria: no "clear" link, and the sign-in state adds nothing to them
        assertEquals(7, search.searchParams.length());
        assertFalse(search.findViewById(R.id.txtclr).getVisibility() == View.VISIBLE);
    }

    @Test
    public void clearAllBringsTheDefaultsBack() throws Exception {
        Search search = SearchRig.start();
        // The count for defaults only, kept to compare after clearing.
        int all = SearchRig.countFollows(search);
        // Ticking one checkbox adds a key, which makes the clear link visible.
        SearchRig.click(search.findViewById(R.id.chkundrivenBoat));
        assertTrue(search.searchParams.getBoolean("undrivenBoat"));
        SearchRig.countFollows(search);
        assertEquals(View.VISIBLE, search.findViewById(R.id.txtclr).getVisibility());

        // Clearing goes through a confirmation dialog; its positive action resets the criteria.
        SearchRig.click(search.findViewById(R.id.txtclr));
        Dialog confirm = (Dialog) ShadowDialog.getLatestDialog();
        SearchRig.click(confirm.findViewById(Dialog.ACTION_POSITIVE));

        assertFalse(search.searchParams.has("undrivenBoat"));
        assertEquals(7, search.searchParams.length());
        // After clearing, the same seven keys and the same count as at start must be back.
        assertEquals(all, SearchRig.countFollows(search));
        assertFalse(search.findViewById(R.id.txtclr).getVisibility() == View.VISIBLE);
    }
}
