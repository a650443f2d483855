/*
 * Holds an immutable id and title pair, set once by the constructor and only read afterwards
 * through the two getters.
 */
package org.tordelor.common.context;

/**
 * A context the user can pick on the home screen (e.g. "Students"): the server lists the modules
 * for it.
 */
public class UserSelectableContext {

    private final String mId;
    private final String mTitle;

    public UserSelectableContext(String id, String title) {
        mId = id;
        mTitle = title;
    }

    public String getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }
}
