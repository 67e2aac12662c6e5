/*
 * Checks Database through its own open, save and read calls on the Robolectric application's
 * database file. The first test writes through one open Database and reads through another, and it
 * saves the same user twice. The second test writes a row and lowers the file's stored version to
 * 3 with plain SQLite. It then clears the shared helper so that the next open handles the older
 * file. newHelper reaches the private static databaseHelper field by reflection, so renaming that
 * field breaks both tests that reset it.
 */
package com.galmetra.handler;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galmetra.models.FullUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** Database's own code stores a FullUser and gives it back, whole, to another open Database. */
@RunWith(RobolectricTestRunner.class)
public class CoreDatabaseTest {
    @Test
    public void savedUserReadsBackWithItsParsedFields() throws Exception {
        // Opened before the writes, so the read below goes through a Database that was already
        // open while the other one saved.
        Database other = new Database(RuntimeEnvironment.getApplication()).open();
        Database database = new Database(RuntimeEnvironment.getApplication()).open();
        FullUser user = new FullUser(new JSONObject("{\"id\":\"7\",\"uuid\":\"u-7\",\"phone\":\"0401\",\"email\":\"a@b.fi\","
                + "\"firstname\":\"Aino\",\"country\":{\"id\":\"73\",\"fi\":\"Suomi\"},\"userType\":\"dealer\"}"));
        database.saveUser(user);
        user.firstname = "Eino";
        // The read below still expects Aino, so this second save of the same id 7 must not replace
        // the name stored first.
        database.saveUser(user);

        FullUser read = other.getUser("7");
        assertEquals("u-7", read.uuid);
        assertEquals("a@b.fi", read.email);
        assertEquals("Aino", read.firstname);
        // countryId comes from the nested country object's id, 73.
        assertEquals("73", read.countryId);
        assertEquals("0401", read.phone);
    }

    @Test
    public void aDatabaseOfTheVersionBeforeThatHasTheUuidColumnOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Cleared first, so this test opens the file itself instead of reusing a helper an earlier
        // test left in the static field.
        newHelper();
        new Database(app).open().savePreviousSearch("{}", "Kaikki", "{}");
        SQLiteDatabase stored = SQLiteDatabase.openDatabase(app.getDatabasePath("nettidb.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Lowers the stored version to 3, so the next open finds an older schema and must upgrade
        // it.
        stored.setVersion(3);
        stored.close();

        newHelper(); // as at the app's next start
        // The search saved before the version change must survive the upgrade, leaving exactly one
        // row.
        assertEquals(1, new Database(app).open().getPreviousSearches().size());
    }

    /** Drops the helper that every Database of the process shares, so that the next one opens the file anew. */
    private static void newHelper() throws Exception {
        Field helper = Database.class.getDeclaredField("databaseHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }
}
