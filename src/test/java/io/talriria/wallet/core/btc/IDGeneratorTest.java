/*
 * Checks that IDGenerator.randomUUID yields a version-4 id written as 32 lowercase hex digits with
 * no dashes, and that two calls give different ids.
 */
package io.talriria.wallet.core.btc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IDGeneratorTest {

    @Test
    public void randomUUIDIsVersion4And32HexDigits() {
        IDGenerator id = IDGenerator.randomUUID();
        assertTrue(id.toString(), id.toString().matches("[0-9a-f]{32}"));
        assertEquals(4, id.version());
        assertNotEquals(id.toString(), IDGenerator.randomUUID().toString());
    }
}
