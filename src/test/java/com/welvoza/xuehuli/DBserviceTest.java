/*
 * Exercises DBservice on Robolectric's application context. JUnit builds a new test object, and
 * with it a new DBservice, for every test method. It covers inserts into downloadlist, reads of a
 * lid's video list, the progress row, parameterized queries, and that queries close their cursors.
 */
package com.welvoza.xuehuli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCloseGuard;

@RunWith(RobolectricTestRunner.class)
public class DBserviceTest {
    private final DBservice db = new DBservice(RuntimeEnvironment.getApplication());

    @Test
    public void insertsFillDownloadlistAndGetVidListReadsALid() throws Exception {
        // A single insert returns 1. A transaction returns 0 when every element inserts.
        assertEquals(1, db.ExecInsert("downloadlist", new JSONObject("{\"lid\":1,\"vid\":\"a\",\"complete\":1}")));
        assertEquals(0, db.ExecInsertTransaction("downloadlist", new JSONArray("[{\"lid\":2,\"vid\":\"b\",\"complete\":0},{\"lid\":2,\"vid\":\"c\",\"complete\":1}]")));
        // A non-object element ("e") makes the transaction return -1, and the lid 8 row inserted
        // before it is not kept.
        assertEquals(-1, db.ExecInsertTransaction("downloadlist", new JSONArray("[{\"lid\":8,\"vid\":\"d\",\"complete\":0},\"e\"]")));
        assertTrue(db.GetVidList(8).isEmpty());
        // GetVidList maps each vid of the lid to its complete value.
        assertEquals("{a=1}", db.GetVidList(1).toString());
        assertEquals(Integer.valueOf(0), db.GetVidList(2).get("b"));
        assertEquals(Integer.valueOf(1), db.GetVidList(2).get("c"));
    }

    @Test
    public void progressIsResetSetAndRead() {
        // DeleteProgress sets lid 3's row to the given vid with progress 0.
        db.DeleteProgress("v1", 3);
        assertEquals(Arrays.asList("v1", "0"), db.GetProgress(3));
        db.UpdateProgress(42, 3);
        // Progress for another lid leaves lid 3's 42 untouched. A later DeleteProgress for lid 3
        // replaces the vid and resets the progress to 0.
        db.DeleteProgress("v2", 4);
        assertEquals(Arrays.asList("v1", "42"), db.GetProgress(3));
        db.DeleteProgress("v3", 3);
        assertEquals(Arrays.asList("v3", "0"), db.GetProgress(3));
    }

    @Test
    public void getJsonArrayRunsAQueryWithParameters() throws Exception {
        db.ExecInsert("downloadlist", new JSONObject("{\"lid\":5,\"vid\":\"x\",\"complete\":1}"));
        db.ExecInsert("downloadlist", new JSONObject("{\"lid\":5,\"vid\":\"y\",\"complete\":0}"));
        // Both parameters are bound as strings, and every column comes back as a string, so
        // complete reads "0".
        JSONArray rows = db.GetJsonArray("select vid, complete from downloadlist where lid=? and complete=?", new JSONArray("[\"5\",\"0\"]"));
        assertEquals("[{\"vid\":\"y\",\"complete\":\"0\"}]", rows.toString());
    }

    @Test
    public void queriesCloseTheirCursors() throws Exception {
        db.GetVidList(1);
        db.GetProgress(1);
        db.GetJsonArray("select * from downloadlist", new JSONArray());
        // Any cursor left unclosed shows up among the close-guard errors with "Cursor" in its
        // message.
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(open.getMessage(), open.getMessage().contains("Cursor"));
        }
    }

    @Test
    public void execSqlGivesOneForAGoodStatementAndZeroForABadOne() throws Exception {
        db.ExecInsert("downloadlist", new JSONObject("{\"lid\":6,\"vid\":\"z\",\"complete\":0}"));
        assertEquals(1, db.ExecSQL("update downloadlist set complete=? where lid=?", new JSONArray("[1, 6]")));
        assertEquals(Integer.valueOf(1), db.GetVidList(6).get("z"));
        // A statement that fails, here one on a missing table, returns 0 instead of throwing.
        assertEquals(0, db.ExecSQL("update nosuchtable set a=1", new JSONArray()));
    }
}
