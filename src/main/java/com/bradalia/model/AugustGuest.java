/*
 * Wraps a user's property map, keeps a process-wide cache keyed by user id, and derives role,
 * name, phone and label values from the map. A role comes from the user's entry in a lock's user
 * list when that lock has one, and from the user's own UserType otherwise. It is mapped either to
 * the UserType enum or, through g_userRoles, to a display word. findValue resolves imageUrl and
 * thumbnailUrl from the nested imageInfo before falling back to the plain map entry, so every get
 * of those keys sees the derived value.
 */
package com.bradalia.model;

import com.bradalia.util.AugustPhoneUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AugustGuest extends AugustImage {


    // Property names
    public static final String ROLETYPE = "UserType";
    public static final String LABELNAME = "labelname";
    public static final String ROLENAME = "rolename";
    public static final String RULES = "rules";
    public static final String THUMBNAIL = "thumbnail";
    public static final String ID = "UserID";
    public static final String FIRSTNAME = "FirstName";
    public static final String LASTNAME = "LastName";
    public static final String EMAIL = "Email";
    public static final String PHONENUMBER = "PhoneNo";
    public static final String IMAGE = "image";

    public static final String ROLE_USER = "user";
    public static final String ROLE_ADMIN = "admin";
    public static final String ROLE_SUPERUSER = "superuser";
    public static final String ROLE_MANAGER = "manager";
    public static final String ROLE_LIMITED = "limited";
    static final String ROLE_RESTRICTED = "restricted";


    public static final String ME = "me";

    /**
     * Shared by all instances and not synchronized; it is cleared only by empty.
     */
    static Map<String, AugustGuest> _cache = new HashMap<String, AugustGuest>();
    String _label;

    public static final String NEST_TOKEN_TYPE = "nest";

    public AugustGuest(Map<String, Object> map) {
        super(map);
    }

    public AugustGuest() {
        super(null);
    }

    public static AugustGuest find(String id) {
        return _cache.get(id);
    }

    public static AugustGuest save(String id, AugustGuest guest) {
        _cache.put(id, guest);
        return guest;
    }

    /**
     * When an entry exists for the id, it is returned as is and the new data is not applied;
     * otherwise the data is wrapped and cached.
     */
    public static AugustGuest getGuest(String userId, Map data) {
        AugustGuest guest = find(userId);

        if (guest == null) {
            guest = save(userId, new AugustGuest(data));
        }
        return guest;
    }

    public static void empty() {
        _cache.clear();
    }

    /**
     * Returns an empty string when lockData is null; otherwise it returns the raw UserType value,
     * which may be null.
     */
    public String getRoleFromLockData(AugustLock lockData) {
        // Find the user info in the list of users
        String roleLabel = "";

        if (lockData != null) {
            String userId = (String) get(ID);
            // The lock's record for this user takes precedence over the UserType stored on the
            // guest itself.
            Map data = lockData.getUserDataById(userId);
            if (data != null) {
                roleLabel = (String) data.get("UserType");
            } else {
                roleLabel = (String) get("UserType");
            }
        }

        return roleLabel;
    }

    public UserType getUserTypeFromLockData(AugustLock lockData) {
        UserType type = null;
        if (lockData != null) {
            String userId = (String) get(ID);
            Map data = lockData.getUserDataById(userId);
            String role = null;
            if (data != null) {
                role = (String) data.get("UserType");
            } else {
                role = (String) get("UserType");
            }
            // A null role gives null without calling getUserTypeFromRole.
            type = role == null ? null : getUserTypeFromRole(role);
        }

        return type;
    }

    /**
     * superuser maps to OWNER, manager to HOST, and user, limited and restricted to GUEST; any
     * other role, admin included, gives null.
     */
    protected UserType getUserTypeFromRole(String role) {
        if (role.equals(AugustGuest.ROLE_SUPERUSER)) {
            return UserType.OWNER;
        } else if (role.equals(AugustGuest.ROLE_MANAGER)) {
            return UserType.HOST;
        } else if (role.equals(AugustGuest.ROLE_USER) || role.equals(AugustGuest.ROLE_LIMITED) || role.equals(AugustGuest.ROLE_RESTRICTED)) {
            return UserType.GUEST;
        } else {
            return null;
        }
    }

    public String getRole() {
        return (String) get(ROLETYPE);
    }

    public String getRoleLabelFromLockData(AugustLock lockData) {
        String roleName = getRoleFromLockData(lockData);
        // Roles absent from the table, such as restricted or the empty string returned for a null
        // lock, give null.
        return g_userRoles.get(roleName);
    }

    public String getLabel() {
        return (String) get(ROLETYPE);
    }

    public List getRules() {
        // Expects the rules entry to be an Object array; the returned list is a fixed-size view of
        // that array.
        Object[] rules = (Object[]) get(RULES);

        if (rules != null) {
            return Arrays.asList(rules);
        }

        return null;
    }

    public String getFirstName() {
        return (String) get(FIRSTNAME);
    }

    public String getLastName() {
        return (String) get(LASTNAME);
    }

    public String getPhoneField() {
        String phone = (String) get(PHONENUMBER);
        String identifierPhone = null;

        // Fall back to a "phone:" identifier when there is no phone field
        Object[] identifiers = (Object[]) get("identifiers");
        // Keeps the first identifier that starts with phone:, prefix included, and uses it only
        // when PhoneNo is null.
        if (identifiers != null) {
            for (Object o : identifiers) {
                String identifier = (String) o;

                if (identifier.startsWith("phone:")) {
                    identifierPhone = identifier;
                    break;
                }
            }
        }
        if (phone == null) {
            phone = identifierPhone;
        }
        return phone;
    }

    public String getPhoneDisplay() {
        String normalizedPhone = getPhoneNormalized();
        return normalizedPhone == null ? null : AugustPhoneUtil.getFormattedPhoneNumber(normalizedPhone);
    }

    public String getPhoneNormalized() {
        String phone = getPhoneField();
        // Strips the first occurrence of phone:, so phone:12345 becomes 12345, while a plain
        // PhoneNo value passes through unchanged.
        return phone == null ? null : phone.replaceFirst("phone:", "");
    }

    public String getFullName() {
        Object first = get(FIRSTNAME);
        Object last = get(LASTNAME);

        // When both are present, returns first and last joined by a space; otherwise returns
        // whichever one is a String; otherwise returns an empty string, never null.
        if (first != null && last != null) {
            return String.format("%s %s", first, last);

        } else if (first instanceof String) {
            return (String) first;
        } else if (last instanceof String) {
            return (String) last;
        } else {
            return "";
        }
    }

    public boolean hasToken(String type) {
        // Expects a tokens array of maps that each hold a type string; the match ignores case and
        // stops at the first hit.
        Object[] tokens = (Object[]) get("tokens");
        boolean ret = false;
        for (int i = 0; i < tokens.length; i++) {
            Map map = (Map) tokens[i];

            String token = (String) map.get("type");
            if (token.equalsIgnoreCase(type)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public String getGuestLabel() {
        String ret = "";

        // A label set through setGuestLabel overrides every derived value.
        if (_label != null) {
            ret = _label;
            return ret;
        }

        String fullName = getFullName();
        // Falls back to PhoneNo, then to Email, and returns an empty string when all of them are
        // empty or absent.
        if (fullName != null && !fullName.isEmpty()) {
            ret = fullName;
        } else {
            // Attempt to fall back to phone or email address
            String phoneNumber = (String) get(PHONENUMBER);
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                ret = phoneNumber;
            } else {
                String email = (String) get(EMAIL);
                if (email != null && !email.isEmpty()) {
                    ret = email;
                }
            }
        }

        return ret;
    }

    public void setGuestLabel(String label) {
        _label = label;
    }

    /**
     * Maps raw role names to display words; both admin and manager read as host.
     */
    static Map<String, String> g_userRoles = new HashMap<String, String>();

    static {
        g_userRoles.put(ROLE_USER, "guest");
        g_userRoles.put(ROLE_SUPERUSER, "owner");
        g_userRoles.put(ROLE_ADMIN, "host");
        g_userRoles.put(ROLE_LIMITED, "guest");
        g_userRoles.put(ROLE_MANAGER, "host");
    }

    /**
     * Only the superuser and manager roles may add guests; null gives false.
     */
    public static boolean canAddGuest(String userType) {
        boolean ret = false;
        if (userType != null && (userType.equals(ROLE_SUPERUSER) || userType.equals(ROLE_MANAGER))) {
            ret = true;
        }

        return ret;
    }

    public static boolean isLimitedType(String userType) {
        boolean ret = false;
        // restricted counts as limited here as well.
        if (userType != null && (userType.equals(ROLE_LIMITED) || userType.equals(ROLE_RESTRICTED))) {
            ret = true;
        }

        return ret;
    }

    public static boolean isOwnerType(String userType) {
        return userType != null ? userType.equals(ROLE_SUPERUSER) : false;
    }

    @Override
    protected Object findValue(String name) {

        Object o = null;
        // imageUrl comes from imageInfo.original.url and thumbnailUrl from
        // imageInfo.thumbnail.url.
        if (name.equals(AugustImage.IMAGE_URL)) {
            Map info = getImageInfo();
            if (info != null) {
                Map map = (Map) getImageInfo().get("original");
                if (map != null) {
                    o = map.get("url");
                }
            }
        } else if (name.equals(AugustImage.THUMBNAIL_URL)) {
            Map info = getImageInfo();
            if (info != null) {
                Map map = (Map) info.get("thumbnail");
                if (map != null) {
                    o = map.get("url");
                }
            }
        }

        // A missing nested value falls back to the raw entry stored under the same key.
        if (o == null) {
            return super.findValue(name);
        }

        return o;
    }

    public enum UserType {
        OWNER,
        HOST,
        GUEST
    }
}
