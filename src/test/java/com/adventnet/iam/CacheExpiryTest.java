/*
 * Checks ticket masking and the time-based cache expiry checks of TicketManager and
 * PasswordManager, whose validity is static, shared state.
 */
package com.adventnet.iam;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CacheExpiryTest {

    @Test
    void maskTicketKeepsTheLastFiveCharacters() {
        // Eight characters keep their last five behind "***"; four characters and null give only
        // the mask.
        assertEquals("***defgh", TicketManager.maskTicket("abcdefgh"));
        assertEquals("***", TicketManager.maskTicket("abcd"));
        assertEquals("***", TicketManager.maskTicket(null));
    }

    @Test
    void expiryFollowsTheConfiguredValidity() {
        int saved = TicketManager.getTicketCacheValidity();
        try {
            long now = System.currentTimeMillis();
            assertFalse(TicketManager.isCacheExpired(now - saved + 5000));
            assertTrue(TicketManager.isCacheExpired(now - saved - 5000));
            // Cutting validity to 1000 ms makes a 5000 ms old entry expired; the finally block
            // puts the shared value back for later tests.
            TicketManager.setTicketCacheValidity(1000);
            assertTrue(TicketManager.isCacheExpired(now - 5000));
        } finally {
            TicketManager.setTicketCacheValidity(saved);
        }
        long now = System.currentTimeMillis();
        assertFalse(PasswordManager.isCacheExpired(now - PasswordManager.PWD_CACHE_VALIDITY + 5000));
        assertTrue(PasswordManager.isCacheExpired(now - PasswordManager.PWD_CACHE_VALIDITY - 5000));
    }
}
