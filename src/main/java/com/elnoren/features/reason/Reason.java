/*
 * Immutable, serializable triple of strings that ReasonManager builds from one comma-separated
 * category entry.
 */
package com.elnoren.features.reason;

import java.io.Serializable;

public class Reason implements Serializable
{
    private final String mType;
    /**
     * Matched by ReasonManager against report categories and its filter keyword strings.
     */
    private final String mBackendKeyword;
    private final String mDisplayableName;

    public Reason(String type, String backendKeyword, String displayableName) {
        this.mType = type;
        this.mBackendKeyword = backendKeyword;
        this.mDisplayableName = displayableName;
    }

    public String getType() {
        return mType;
    }

    public String getBackendKeyword() {
        return mBackendKeyword;
    }

    public String getDisplayableName() {
        return mDisplayableName;
    }
}
