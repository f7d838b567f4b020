package com.zoho.accounts.cache;

/**
 * Key of an entry in an {@link IAMCache}.
 */
public record MemCacheKey(String key) {
}
