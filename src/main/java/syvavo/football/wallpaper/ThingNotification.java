/*
 * Shows a touchable notification icon that glides from one side toward a fixed point and, when
 * tapped, opens the matching SMS, mail or missed-call screen. The type string sets a flag, a touch
 * offset and the texture name. update moves the icon along a straight line using accumulated
 * progress. Whether removed by a tap or otherwise deleted, it clears the matching notification
 * field on the owner's IsolatedRenderer.
 */
package syvavo.football.wallpaper;

import android.text.TextUtils;
import android.view.MotionEvent;

import valrarix._syvavo.GMailCheckTask;
import valrarix._syvavo.MissedCallCheckTask;
import valrarix._syvavo.SMSCheckTask;
import valrarix._engine30.AppContext;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.RenderManager;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;

public class ThingNotification extends Thing {
    private final String type;
    /**
     * This is a progress rate, not a distance per unit time: progress reaches 1 after a total
     * timeDelta of 0.8.
     */
    private float SPEED = 1.25f;
    private float notificationMoveProgress = 0;
    private Vector3 scratchMovementVec = new Vector3();
    /**
     * Holds the start of the current lerp; it changes only when the icon arrives.
     */
    private Vector3 currentPosition = new Vector3();
    private boolean isSMS = false;
    private boolean isGmail = false;
    private boolean isMissedCall = false;
    /**
     * This is the fixed target that every icon moves to, wherever it started.
     */
    Vector3 scratchDestVec = new Vector3(0, 10, 5);

    public ThingNotification(String notificationType) {
        type = notificationType;
        touch_isTouchable = true;
        touch_radius = 0.3f;

        // An unrecognised type sets no flag and no touch offset; it still builds a texture name
        // from the string, and a tap on it only deletes it.
        if (TextUtils.equals(type, "sms")) {
            isSMS = true;
            touch_touchOffset = new Vector3(3.5f,0.0f, 5f);
        }
        else if (TextUtils.equals(type, "gmail")) {
            isGmail = true;
            touch_touchOffset = new Vector3(2.3f,0.0f, 4f);
        }
        else if (TextUtils.equals(type, "call")) {
            isMissedCall = true;
            touch_touchOffset = new Vector3(-3.5f,0.0f, 4f);
        }

        shaderName = "simple";
        texName = "notify_icon_"+type;
        meshName = "notification_mesh";
        sLifetime = 15;
        origin.set(25, 10, 5);
        // The start point is x = 25 or x = -25 with equal odds, so icons arrive from either side.
        if (GlobalRand.flipCoin())
            origin.x *= -1;
        currentPosition.set(origin);
    }

    @Override

    public void onDelete()
    {
        // The owner's renderer must be an IsolatedRenderer or this cast throws. Only the field
        // that matches the set flag is cleared.
        if (isMissedCall)
            ((IsolatedRenderer)(owner.getRenderer())).notificationMissedCall = null;
        else if (isSMS)
            ((IsolatedRenderer)(owner.getRenderer())).notificationSMS = null;
        else if (isGmail)
            ((IsolatedRenderer)(owner.getRenderer())).notificationGmail = null;

        super.onDelete();
    }

    @Override
    public void update(float timeDelta) {
        super.update(timeDelta);

        float moveDelta = SPEED * timeDelta;
        notificationMoveProgress += moveDelta;

        // Progress is cumulative, so the result is an absolute point on the line: at progress 0.5
        // the origin is halfway from the start to (0,10,5).
        Vector3.lerp(scratchMovementVec, currentPosition, scratchDestVec, notificationMoveProgress);
        origin.set(scratchMovementVec);
        checkDistanceToDest();
    }

    private void checkDistanceToDest()
    {
        // On arrival, the origin snaps exactly to the target and becomes the new start. After
        // that, each lerp runs from the target to itself, so the icon stays put.
        if(notificationMoveProgress >= 1)
        {
            origin.set(scratchDestVec);
            currentPosition.set(origin);
            notificationMoveProgress = 0;
        }
    }

    public void render(RenderManager rm) {
        renderMesh(rm, meshName, texName, shaderName, null);

    }


    @Override
    protected void onTouch(float screenOffsetX, float screenOffsetY, float touchAmount, int actionType) {
        super.onTouch(screenOffsetX, screenOffsetY, touchAmount, actionType);

        // Only a press launches anything; the launch happens before delete so the activity opens
        // while the flags are still set.
        if (actionType == MotionEvent.ACTION_DOWN) {
            if (isGmail) {
                GMailCheckTask.launchGMailActivity(AppContext.getContext());
            } else if (isSMS) {
                SMSCheckTask.launchSMSActivity(AppContext.getContext());
            }
            else if (isMissedCall) {
                MissedCallCheckTask.launchMissedCallActivity(AppContext.getContext());
            }
            delete();
        }
    }

}
