/*
 * Tests PathTrie lookups of a URI by scheme, host and path pattern. In the path, * stands for one
 * segment and ** for the rest of the path. In the host, a leading *. matches any non-empty prefix.
 * The value passed to the constructor is what an empty URI returns. When several patterns match,
 * the one registered first wins, so the order of registration matters.
 */
package com.getcapacitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PathTrieTest {

    private static Object find(PathTrie trie, String uri) {
        return trie.lookup(Uri.parse(uri));
    }

    @Test
    public void looksUpRegisteredPatterns() {
        PathTrie trie = new PathTrie("root");
        trie.register("https", "host", "/a/b", "ab");
        // Registered without a leading slash, yet it still matches /a/x/c, so the slash is
        // optional.
        trie.register("https", "host", "a/*/c", "wild");
        trie.register("https", "*.example.com", "/docs/**", "docs");
        assertEquals("ab", find(trie, "https://host/a/b"));
        assertEquals("wild", find(trie, "https://host/a/x/c"));
        assertEquals("docs", find(trie, "https://www.example.com/docs/x/y"));
        // *.example.com covers a two-label prefix such as a.b as well, but not the bare
        // example.com checked next.
        assertEquals("docs", find(trie, "https://a.b.example.com/docs/z"));
        assertNull(find(trie, "https://example.com/docs"));
        assertNull(find(trie, "https://host/a/x"));
        // The scheme is part of the key, so http does not reach the https entries.
        assertNull(find(trie, "http://host/a/b"));
        assertEquals("root", find(trie, ""));
    }

    @Test
    public void firstRegisteredMatchWins() {
        PathTrie trie = new PathTrie(null);
        trie.register("https", "host", "/a/*", "wild");
        trie.register("https", "host", "/a/b", "literal");
        trie.register("https", "host", "/**", "all");
        trie.register("https", "host", "/*/z", "z");
        trie.register("https", "*.org", "/x", "glob");
        trie.register("https", "host.org", "/x", "host");
        assertEquals("wild", find(trie, "https://host/a/b"));
        assertEquals("all", find(trie, "https://host/q/z"));
        // The host glob *.org was registered before host.org, so it wins over the exact host.
        assertEquals("glob", find(trie, "https://host.org/x"));
        // With null given to the constructor, an empty URI finds nothing.
        assertNull(find(trie, ""));
    }
}
