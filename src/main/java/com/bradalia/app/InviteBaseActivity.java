package com.bradalia.app;

import android.os.Bundle;

import com.bradalia.model.AugustGuest;
import com.bradalia.model.AugustLock;
import com.bradalia.model.AugustRule;
import com.bradalia.service.AugustService;
import com.bradalia.util.AugustPhoneUtil;

import java.util.List;
import java.util.Map;

/**
 *
 * The Class InviteBaseActivity. This activity is the base-most level of the
 * invite-related classes InviteChooseUserActivity ->
 * (InviteScheduleUserActivity -> InviteViewUserActivity)
 *
 * The invite-related screens go through multiple stages:
 * InviteChooseUserActivity: to determine whether the selected contact is a user or not
 * InviteScheduleUserActivity: to determine the attributes of the rule to be created.
 * InviteViewUserActivity: terminating screen for reviewing, deleting or sending the rule to be created.
 */

public class InviteBaseActivity extends FormActivity
{
    /**
     * Intent extra keys shared by the invite screens. onCreate reads the lock id and owner type
     * back under these names.
     */
    public static final String INVITE_LOCK_ID = "LockID";
    public static final String INVITE_OWNER_TYPE = "OwnerType";
    public static final String INVITE_IS_NEW = "IsNEW";
    
    /** The lock id. */
    String _lockId;
    
    /** The owner type. */
    String _ownerType;

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without intent extras, _lockId and _ownerType stay null for the whole screen.
        if (hasIntents()) {
            _lockId = (String) getIntent().getExtras().get(INVITE_LOCK_ID);
            _ownerType = (String) getIntent().getExtras().get(INVITE_OWNER_TYPE);
        }
    }

    /**
     * Invite user activity.
     *
     * @param activity the activity
     * @param service the service
     * @param lockId the lock id
     * @param bUsePhone the b use phone
     * @param identifier the identifier
     * @param params the params
     */
    public static void inviteUserActivity(BaseActivity activity, AugustService service, String lockId, boolean bUsePhone, String identifier, Map params)
    {
        Object ruleId = null;
        AugustGuest user = null;

        // With bUsePhone, the normalized number is the value matched against the "phone" field.
        // Otherwise the identifier is matched as given against "email".
        if (bUsePhone)
            identifier = AugustPhoneUtil.getNormalizedPhoneNumber(identifier);

        List<AugustGuest> users = service.getUsersByLockId(lockId);
        if (users != null)
            user = service.findUserByIdentifier(users, bUsePhone ? "phone" : "email", identifier);
        if (user != null)
        {
            // Only the first rule is used. An entry may be an AugustRule or already a rule id, so
            // a rule is unwrapped to its "RuleID".
            ruleId = (user.getRules() != null) ? user.getRules().get(0) : null;
            if (ruleId instanceof AugustRule)
                ruleId = ((AugustRule) ruleId).get("RuleID");
            params.put("PhoneNo", user.get("PhoneNo"));
            // An empty or missing email is never put into params.
            if (user.get("Email") != null && !((String)user.get("Email")).isEmpty())
                params.put("Email", user.get("Email"));
            params.put("UserID", user.get("UserID"));
            params.put("UserType", user.getUserTypeFromLockData(AugustLock.find(lockId)));
            if (ruleId != null)
                params.put("RuleID", ruleId);
            // A user already on the lock goes to the view screen. Anyone else goes to scheduling
            // with params unchanged by the lookup.
            activity.callActivityWithParams(InviteViewUserActivity.class, false, params);
        }
        else
            activity.callActivityWithParams(InviteScheduleUserActivity.class, false, params);
    }
}
