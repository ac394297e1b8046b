/*
 * Exposes library metadata taken once from ConstantsHelper.getAppInfo, plus the set of reserved
 * attribute names that AttrEntry checks against.
 */
package de.ei.metafile;

import de.ei.commons.util.ConstantsHelper;

public class Constants {

    /**
     * Informationen zur Bibliothek.
     */
    public static final ConstantsHelper.AppInfo APP_INFO = ConstantsHelper.getAppInfo(Constants.class);

    public static final String  LIB_VERSION          = APP_INFO.getVersion();
    public static final String  LIB_REVISION         = APP_INFO.getRevision();
    public static final String  LIB_DATE             = APP_INFO.getScmDate();
    public static final String  LIB_NAME             = APP_INFO.getModuleName();

    /**
     * AttrEntry.isRestrictedAttribute compares each name() exactly and case-sensitively, so an
     * attribute named "TIME" is reserved but "time" is not.
     */
    public static enum RestrictedAttributes {
        NAME, 
        TIME,
        LENGTH,
        MD5SUM
    }
}
