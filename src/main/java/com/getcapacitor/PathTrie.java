/*
 * Maps URI patterns to values in a tree: level one matches the scheme, level two the authority,
 * and each deeper level one path segment. register walks or grows that chain of nodes and stores
 * the value on its last node. lookup follows the same levels for a Uri and returns the value of
 * the node it ends on.
 */
package com.getcapacitor;

import android.net.Uri;

import com.getcapacitor.util.Globs;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * PathTrie implements a trie data structure that efficiently matches
 * a set of paths and patterns against a URI.
 */
public class PathTrie {

    /**
     * Splitting drops trailing empty pieces, so "a/b/" gives two segments.
     */
    static final Pattern slashPattern = Pattern.compile("/");

    private static final int TYPE_LITERAL = 0;
    private static final int TYPE_WILDCARD = 1;
    private static final int TYPE_CATCHALL = 2;
    private static final int TYPE_GLOB = 3;

    private Object value;
    private int type;
    private ArrayList<PathTrie> children;
    private String segment;

    /**
     * Child nodes start with no value, so a lookup that ends on an intermediate node yields null.
     */
    private PathTrie() {
        value = null;
        type = -1;
        children = new ArrayList<>();
        segment = null;
    }

    /**
     * Constructs a PathTrie that maps path patterns to objects.
     */
    public PathTrie(Object rootValue) {
        value = rootValue;
        type = -1;
        children = new ArrayList<>();
        segment = null;
    }

    /**
     * Finds the object mapped to the uri.
     * Returns null if no value is mapped.
     */
    public Object lookup(Uri uri) {
        // The pattern handling here is special because the root is often a scheme
        // and the first segment is an authority

        // Start with root url
        List<String> segments = uri.getPathSegments();
        int segmentsSize = segments.size();
        // With an authority but no path, the walk below still matches the scheme and the
        // authority.
        if (segmentsSize == 0 && uri.getAuthority() == null) {
            // Root url
            return this.value;
        }

        String value;
        ArrayList<PathTrie> children;

        PathTrie node = this;
        // Index -2 is the scheme and -1 is the authority, mirroring the levels that register
        // builds.
        for (int index = -2; index < segmentsSize; ++index) {

            if (index == -2) {
                value = uri.getScheme();
            } else if (index == -1) {
                value = uri.getAuthority();
            } else {
                value = segments.get(index);
            }

            children = node.children;
            if (children == null) break;

            int childrenSize = children.size();

            node = null;
            // The first match in insertion order wins, and there is no backtracking: a wildcard
            // added before a literal sibling shadows it.
            for (int i = 0; i < childrenSize; ++i) {
                PathTrie currentChild = children.get(i);
                switch (currentChild.type) {
                    case TYPE_LITERAL:
                        if (currentChild.segment.equals(value)) {
                            node = currentChild;
                        }
                        break;
                    case TYPE_WILDCARD:
                        node = currentChild;
                        break;
                    case TYPE_CATCHALL:
                        return currentChild.value;
                    case TYPE_GLOB:
                        // Compile it
                        if (Globs.Glob.compile(currentChild.segment).matches(value)) {
                            node = currentChild;
                        }
                        break;
                }

                if (node != null) break;
            }

            if (node == null) return null;
        }

        return node.value;
    }

    /**
     * Maps a path to a value.
     */
    public void register(String scheme, String authority, String pathTemplate, Object code) {
        // A null value would look the same as the result lookup returns when there is no mapping.
        if (code == null) {
            throw new IllegalArgumentException("Code can't be null");
        }

        // build the list of path segments from the path string
        String[] segments = null;
        if (pathTemplate != null) {
            String p;
            // Stripping the slash avoids an empty first segment; "" or "/" still splits to one
            // empty segment.
            if (!pathTemplate.isEmpty() && pathTemplate.charAt(0) == '/') {
                p = pathTemplate.substring(1);
            } else {
                p = pathTemplate;
            }
            segments = slashPattern.split(p);
        }

        // A null template stores the value on the authority node.
        int segmentsSize = segments != null ? segments.length : 0;

        // Create this segments on the tree
        PathTrie node = this;
        int index = -2;
        String value;
        int childrenSize;
        while (index < segmentsSize) {
            if (index == -2) {
                value = scheme;
            } else if (index == -1) {
                value = authority;
            } else {
                value = segments[index];
            }

            ArrayList<PathTrie> children = node.children;
            childrenSize = children.size();

            int i = 0;
            for (; i < childrenSize; i++) {
                PathTrie child = children.get(i);
                // Scheme, authority and segments must be non-null because equals is called on
                // them. Matching is by text only, so registering the same pattern again reuses its
                // nodes and the newer value wins.
                if (value.equals(child.segment)) {
                    node = child;
                    break;
                }
            }

            if (i == childrenSize) {
                PathTrie child = new PathTrie();
                int type = TYPE_LITERAL;

                // At the authority level any * makes a glob, even "*" alone. Elsewhere only "**"
                // and "*" are special, so "a*b" stays a literal.
                if (index == -1 && value.contains("*")) {
                    type = TYPE_GLOB;
                } else if (value.equals("**")) {
                    type = TYPE_CATCHALL;
                } else if (value.equals("*")) {
                    type = TYPE_WILDCARD;
                }

                child.type = type;
                child.segment = value;
                node.children.add(child);
                node = child;
            }

            index++;
        }

        node.value = code;
    }
}
