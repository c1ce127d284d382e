/*
 * Drives a soccer ball that is a Bullet rigid body in the shared physics world; the body is added
 * in the constructor and removed in onDelete. Each update copies the body's position and rotation
 * into the thing. It then pushes the body with an impulse that blends the given impulse with a
 * pull toward the world origin. While a shot is running, a curved path overrides the origin. A
 * touch, once both cooldowns have expired, starts a shot toward one of eight target points. When
 * the shot ends, the body is moved to the end point and the world is stepped. Rendering draws a
 * blended drop shadow first, then the lit ball.
 */
package syvavo.football.wallpaper;

import android.opengl.GLES20;
import android.view.MotionEvent;

import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.tracking.Tracking;
import valrarix._engine30.CurvedPath;
import valrarix._engine30.GL20;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.Matrix4;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;

import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class ThingShootingBall extends Thing {
	private final IsolatedRenderer renderer;

	private RigidBody _physicsBody = null;

	/**
	 * This counts down by timeDelta; each accepted touch sets it to 5, and touches are ignored
	 * while it is positive.
	 */
	private float _nextTouchTime = 0;
	/**
	 * This also blocks touches while positive; it is reset to 2.5 at construction and after every
	 * setPosition, including the one at the end of a shot.
	 */
	private float spawnShootTimer = 0;

    /**
     * Each shot overwrites this: a press uses 0.75 and a drag uses 1.5. Any other action keeps the
     * last value, which is 3 before the first shot.
     */
    private float SPEED = 3;
    private float shotProgress = 0;

    Vector3 towardsOrigin = new Vector3();
    Vector3 scratchImpulse = new Vector3();
    Vector3f scratchVec3f = new Vector3f();
    Quat4f scratchQuat = new Quat4f();
    Transform scratchTransform = new Transform();
    Vector3f zeroVec3f = new Vector3f(0,0,0);

    protected final Tracker tracker;
    /**
     * This is set to 3.5 only when a shot aimed at a goal target finishes; while it is positive,
     * checkMadeGoal returns at once.
     */
    float goalMadeTimer = 0;

    private float shotDepth = 60;
    private float shotWidth = 3f; // how far from center x the ball can shoot
    private float shotHeight = 3.5f;

    /**
     * Targets are drawn once per instance, all at depth y = 60. Indices 0 to 5 lie within x ±3 and
     * z 0.5..3.5, while indices 6 and 7 sit at fixed x -5 and 6 as near misses.
     */
    private Vector3[] shotDestTopGoal = {
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(GlobalRand.floatRange(-shotWidth, shotWidth), shotDepth, GlobalRand.floatRange(0.5f, shotHeight)),
        new Vector3(-5, shotDepth, GlobalRand.floatRange(0.75f, shotHeight)), // near misses
        new Vector3(6, shotDepth, GlobalRand.floatRange(0.75f, shotHeight))

    };

    private boolean madeShot = false;
    private CurvedPath shotPath;
    private final DiscreteDynamicsWorld physicsWorld;
    private final Vector3 physicsImpulse;

    public ThingShootingBall(float aX, float aY, float aZ,
    		Vector3 impulse, IsolatedRenderer renderer, DiscreteDynamicsWorld physicsWorld,
                             Tracker tracker) {
        shaderName = "ball";
        targetName = "ball";
        meshName = "dortmund_ball";
        texName = "dortmund_ball";
        touch_isTouchable = true;
        this.renderer = renderer;
        this.tracker = tracker;

        origin.set(aX, aY, aZ);
        scale.set(6.25f);
        spawnShootTimer = 2.5f;

        float mass = 0.55f;

        Vector3f localInertia = new Vector3f(0, 0, 0);

        this.physicsWorld = physicsWorld;

        // The sphere has radius 1, but the rendered ball is scaled by 6.25; collisions use the
        // sphere size.
        CollisionShape ballShape = new SphereShape(1.0f);
        ballShape.calculateLocalInertia(mass, localInertia);

        Transform startTransform = new Transform();
        startTransform.setIdentity();
        startTransform.origin.set(new Vector3f(origin.x, origin.y, origin.z));
        DefaultMotionState myMotionState = new DefaultMotionState(startTransform);

        RigidBodyConstructionInfo rbInfo = new RigidBodyConstructionInfo(mass, myMotionState, ballShape, localInertia);
        rbInfo.restitution = 0.65f;
        rbInfo.friction = 0.85f;

        _physicsBody = new RigidBody(rbInfo);
        _physicsBody.setDamping(0.1f, 0.1f);
        this.physicsWorld.addRigidBody(_physicsBody);

        // The body stays simulated even when at rest, so the per-frame impulse keeps moving it.
        _physicsBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        physicsImpulse = impulse;

        // The shader receives two light directions. Each is a fixed world point minus the ball's
        // origin, carried through the model inverse and normalised, so they follow the ball as it
        // moves and spins.
        renderAdditions = new RenderAdditions() {
            private Vector3 scratchLight = new Vector3();

            @Override
            public void renderAdditions(RenderManager rm, ShaderProgram sp) {
                sp.setSample(20, 1);
                rm.texManager.bindTextureID("dortmund_ball_spec");

                sp.setSample(15, 0);
                rm.texManager.bindTextureID(ThingShootingBall.this.texName);

                GL20.gl.glEnable(GL20.GL_BLEND);
                GL20.gl.glBlendFunc(GLES20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

                Matrix4 mat = rm.getModelInverse();
                scratchLight.set(-5, -5, 10);
                scratchLight.subtract(ThingShootingBall.this.origin);
                mat.vectorMultiply(scratchLight, scratchLight);
                scratchLight.normalize();
                sp.setUniform(48, scratchLight);

                scratchLight.set(-2.5f, -2.5f, 10.0f);
                scratchLight.subtract(ThingShootingBall.this.origin);
                mat.vectorMultiply(scratchLight, scratchLight);
                scratchLight.normalize();
                sp.setUniform(32, scratchLight);

                sp.setUniform(42, 1.0f, 1.0f, 1.0f, 1.0f);
            }
        };
    }

    @Override
    public void onDelete() {
        physicsWorld.removeRigidBody(_physicsBody);
        super.onDelete();
    }

    @Override
    public void update(float timeDelta) {
        spawnShootTimer -= timeDelta;
        _nextTouchTime -= timeDelta;

        if (goalMadeTimer > 0)
            goalMadeTimer -= timeDelta;

        // The physics result is copied before anything else, so the drift and the path below start
        // from this frame's body position.
        _physicsBody.getMotionState().getWorldTransform(scratchTransform);

        Vector3f physicsOrigin = scratchTransform.origin;
        origin.set(physicsOrigin.x, physicsOrigin.y, physicsOrigin.z);

        // Within 5 units of the world origin the pull is zero; farther out it has length 1.5. For
        // example, a ball at (0,20,0) gets (0,-1.5,0).
        towardsOrigin.set(-origin.x, -origin.y, -origin.z);
        if (towardsOrigin.magnitude()<5)
            towardsOrigin.set(0,0,0);
        else {
            towardsOrigin.normalize();
            towardsOrigin.multiply(1.5f);
        }

        scratchTransform.getRotation(scratchQuat);
        angles.setFromQuaternion(scratchQuat.w, scratchQuat.x, scratchQuat.y, scratchQuat.z);

        // While a path exists, it replaces the physics position in origin, but the angles still
        // come from the body.
        if (shotPath != null)
        {
            shotProgress += SPEED * timeDelta;
            shotPath.solveForOffset(shotProgress, origin);
            checkMadeGoal(shotProgress);
        }

        // The blend weight comes from the renderer each frame. The per-axis scale then favours
        // height, so a blend of (1,1,1) becomes (0.09,0.09,0.35).
        Vector3.mix(scratchImpulse, physicsImpulse, towardsOrigin,
                renderer.centerDriftMultiplier);
        scratchImpulse.multiply(0.09f, 0.09f, 0.35f);
        scratchVec3f.set(scratchImpulse.x, scratchImpulse.y, scratchImpulse.z);
        // A zero relative position applies the impulse at the centre of mass, so it adds no spin.
        _physicsBody.applyImpulse(scratchVec3f, zeroVec3f);

        // The base update runs last so it sees this frame's origin and angles.
        super.update(timeDelta);
    }

    private void checkMadeGoal(float pathprogress) {
        if (goalMadeTimer > 0)
            return;

        // After clamping, the check below is true exactly when the path's progress has reached 1.
        float progress = pathprogress > 1.0f ? 1.0f : pathprogress;

        if (progress >= 1.0f)
        {
            if (madeShot)
                goalMadeTimer = 3.5f;

            madeShot = false;

            shotPath = null;
            shotProgress = 0;

            // The body is moved to where the path ended, so physics carries on from the shot's end
            // point.
            setPosition(origin, true);
        }
    }

    /**
     * Only the translation is replaced; the current rotation is kept. Stepping advances the whole
     * shared world by 10, not just this ball, and the reset of spawnShootTimer blocks touches for
     * another 2.5.
     */
    public void setPosition(Vector3 position, boolean stepSimulation) {
        _physicsBody.clearForces();
        _physicsBody.getWorldTransform(scratchTransform);
        scratchTransform.origin.set(position.x, position.y, position.z);
        _physicsBody.setWorldTransform(scratchTransform);

        if (stepSimulation) {
            _physicsBody.setActivationState(CollisionObject.ACTIVE_TAG);
            physicsWorld.stepSimulation(10.0f);
        }

        spawnShootTimer = 2.5f;
    }

    @Override
    public void render(RenderManager rm) {
		// With depth writes off and this blend, each framebuffer colour is multiplied by one minus
		// the shadow colour, so the shadow darkens what is behind it without hiding later
		// geometry.
		GL20.gl.glDepthMask(false);
		GL20.gl.glEnable(GL20.GL_BLEND);
		GL20.gl.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
		renderDropShadow(rm, 0.1f, 0.1f);

		// Depth and blending are reset for the ball itself, though renderAdditions turns blending
		// back on for it.
		GL20.gl.glDepthMask(true);
		GL20.gl.glDisable(GL20.GL_BLEND);
        renderMesh(rm, meshName, texName, shaderName, null, renderAdditions);
    }

    private void renderDropShadow(RenderManager rm, float xOffset, float yOffset) {
        ShaderProgram sp = rm.shaderManager.getProgram("tint");
        rm.bind(sp);

        // Height drives the shadow. For a ball at (2,3,4) with both offsets 0.1, it sits at
        // (2.4,3.4,0.01) and is scaled 6 on z, and its tint is (10-4)/10 = 0.6. At height 0 the
        // tint is 1.
        float zOffset = origin.z;

        rm.matModelIdentity();
        rm.matModelTranslate(origin.x + (xOffset * zOffset), 
        						origin.y + (yOffset * zOffset), 
        						0.01f);
        rm.matModelScale(2.0f, 2.0f, 2.0f + zOffset);

        rm.texManager.bindTextureID("dropshadow");
        float max = 10.0f;
        float maxInv = (max - zOffset) / max;
        sp.setUniform(42, maxInv, maxInv, maxInv, 1.0f);

        rm.render(rm.meshManager.getMeshByName("ball_dropshadow"));
    }

    @Override
    protected void onTouch(float screenOffsetX, float screenOffsetY, float touchAmount, int actionType) {
        // Both the post-reset timer and the per-touch cooldown must have expired.
        if (spawnShootTimer > 0 || (_nextTouchTime > 0))
            return;
        
        _nextTouchTime = 5;

        setShotPath(origin, actionType);


        Tracking.trackEvent(tracker, "LWP_INTERACTION", "Click", "Shoot Ball Clicked", 0L);
    }

    private void setShotPath(Vector3 origin, int motionEvent) {

        // The body is put to sleep while the path controls the position.
        _physicsBody.setActivationState(CollisionObject.ISLAND_SLEEPING);

        int shotDestIndex = GlobalRand.intRange(0, shotDestTopGoal.length);

        // Only indices 0 to 5 count as goals; 6 and 7 are the near-miss targets.
        if (shotDestIndex > 5)
            madeShot = false;
        else
            madeShot = true;

        // The control value is the vector from origin to the target, halved. A drag sets its z
        // before halving, giving 0.25..1.4, while a press sets z after halving, giving 2.8..7. For
        // a press from (0,0,0) to (2,60,3), the result is (1,30, a random value in 2.8..7).
        Vector3 controlPoint = new Vector3();
        controlPoint.set(shotDestTopGoal[shotDestIndex]);
        controlPoint.subtract(origin);

        if (motionEvent == MotionEvent.ACTION_MOVE) { // move shot
            controlPoint.z = GlobalRand.floatRange(0.5f, 2.8f);
            SPEED = 1.5f;
        }
        controlPoint.divide(2.0f);
        
        if (motionEvent == MotionEvent.ACTION_DOWN) {
            controlPoint.z = GlobalRand.floatRange(2.8f, 7.0f);
            SPEED = 0.75f;
        }

        shotPath = new CurvedPath(origin, shotDestTopGoal[shotDestIndex], controlPoint);
    }
}
