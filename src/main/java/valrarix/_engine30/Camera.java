/*
 * Keeps a camera's lens (orthographic box or perspective frustum) and pose (eye, look-at point, up
 * vector), and builds the view matrix, the projection matrix and their product projection*view on
 * demand. The setters compare new values with the stored ones and, only on a change, raise dirty
 * flags plus rmNeedsUpdate. The getters rebuild whichever matrix is dirty. Each rebuild also
 * recomputes matProjCamera, so the product is current once both flags are clear. Static helpers
 * convert field-of-view angles and relate them to sizes and distances for use by callers.
 */
package valrarix._engine30;

public class Camera {

	public static final int MODE_ORTHO = 0;
	public static final int MODE_PERSPECTIVE = 1;
	
	/**
	 * Set by every effective change and never cleared in this class, so other code can poll it and
	 * reset it after reacting.
	 */
	protected boolean rmNeedsUpdate;
	private final Matrix4 matProject = new Matrix4();
	private final Matrix4 matCamera = new Matrix4();
	private final Matrix4 matProjCamera = new Matrix4();
	
	/**
	 * Start dirty so the first getter builds the matrices from the default lens and pose.
	 */
	private boolean matProjectDirty = true;
	private boolean matCameraDirty = true;
	
	private int camMode = MODE_ORTHO;
	
	private float perFovY = 60.0f;
	private float perNearClip = 1.0f;
	private float perFarClip = 1000.0f;
	/**
	 * Width over height: fovVerticalToHorizontal multiplies tan(vertical/2) by it to get
	 * tan(horizontal/2).
	 */
	private float aspectRatio = 0.5625f;
		
	private float orthoLeft = -1.0f;
	private float orthoRight = 1.0f;
	private float orthoBottom = -1.0f;
	private float orthoTop = 1.0f;
	private float orthoNear = 0.0f;
	private float orthoFar = 1.0f;
		
	private final Vector3 posOrigin = new Vector3();
	private final Vector3 posLookAt = new Vector3(0.0f,1.0f,0.0f);
	private final Vector3 up = new Vector3(0.0f,0.0f,1.0f);
	private final Vector3 viewDirection = new Vector3();
	private boolean viewDirectionDirty = true;
	
	public Camera(int mode) {
		setMode(mode);
	}
	
	/**
	 * A circular FOV spans the wider screen axis. When aspect > 1 it is treated as horizontal and
	 * converted; otherwise it is already the vertical FOV.
	 */
	public static float fovCircularToVertical(float fovCircular, float aspectRatio) {
		return (aspectRatio > 1.0f) ? Camera.fovHorizontalToVertical(fovCircular, aspectRatio) : fovCircular;
	}
	
	public static float fovCircularToHorizontal(float fovCircular, float aspectRatio) {
		return (aspectRatio < 1.0f) ? Camera.fovVerticalToHorizontal(fovCircular, aspectRatio) : fovCircular;		
	}
	
	/**
	 * Relates the angles through half-angle tangents: tan(v/2) = tan(h/2) / aspect. Example: h 90,
	 * aspect 1.778 gives atan(0.5625) ≈ 29.4°, so v ≈ 58.7°.
	 */
	public static float fovHorizontalToVertical(float fovHorizontal, float aspectRatio) {
		double fovHHalfTan = Math.tan(Math.toRadians(fovHorizontal / 2.0));
		double fovVHalfDeg = Math.toDegrees(Math.atan(fovHHalfTan / aspectRatio));
		
		//Return the full-angle of the FOV
		return (float)(fovVHalfDeg * 2.0);
	}
	
	/**
	 * Inverse of fovHorizontalToVertical: tan(h/2) = aspect * tan(v/2). Example: v 60, aspect
	 * 1.778 gives atan(1.026) ≈ 45.7°, so h ≈ 91.5°.
	 */
	public static float fovVerticalToHorizontal(float fovVertical, float aspectRatio) {
		double fovVHalfTan = Math.tan(Math.toRadians(fovVertical / 2.0));
		double fovHHalfDeg = Math.toDegrees(Math.atan(aspectRatio * fovVHalfTan));
		
		//Return the full-angle of the FOV		
		return (float)(fovHHalfDeg * 2.0);		
	}
	
	public static float fovSizeAtDistance(float fov, float distance) {
		//Note: Assumes fov is the full-angle in degrees
		
		float fovHalfTan = (float)Math.tan(Math.toRadians(fov / 2.0));
		
		// Full extent seen at the distance. Example: fov 90 and distance 10 give 2 * 1 * 10 = 20.
		return 2.0f * fovHalfTan * distance;
	}
	
	public static float fovDistanceForSize(float fov, float size) {
		//Note: Assumes fov is the full-angle in degrees
		
		float fovHalfTan = (float)Math.tan(Math.toRadians(fov / 2.0));
		
		// Inverse of fovSizeAtDistance: size 20 at fov 90 gives 20 / 2 = 10.
		return size / (2.0f * fovHalfTan);		
	}
	
	public static float fovForSizeAtDistance(float size, float distance) {
		//Note: Returns a full-angle in degrees
		
		float fovHalfDeg = (float)Math.toDegrees(Math.atan(size / distance));
		
		return 2.0f * fovHalfDeg;
	}
	
	public static void projectClipFromWorld(Vector4 pointClip, Camera camera, Vector4 pointWorld) {
		//Multiply the input world point by the camera's proj*cam matrix
		Matrix4 clipFromWorld = camera.getMatProjCamera();
		// Going through getMatProjCamera refreshes any dirty matrix before the multiply.
		clipFromWorld.vec4Multiply(pointClip, pointWorld);
	
		//Divide x, y, and z by w to put projection center at origin
		pointClip.divide(pointClip.a);
	}
	
	public void setIdentity() {
		// Y bounds are passed top-down (bottom 1, top -1) and go together with an up vector of -Y
		// below.
		this.setLensOrtho(-1.0f,1.0f,1.0f,-1.0f,-1.0f,1.0f);
		this.setPositionAndLook(0.0f,0.0f,0.0f, 0.0f,0.0f,1.0f, 0.0f,-1.0f,0.0f);
	}
	
	/**
	 * Marks every cache dirty even if the mode is unchanged. This also discards matrices installed
	 * through setMatCamera or setMatProject, which are rebuilt from the stored parameters on the
	 * next get.
	 */
	public void setMode(int mode) {
		camMode = mode;
		this.matCameraDirty = true;
		this.matProjectDirty = true;
		this.viewDirectionDirty = true;
		this.rmNeedsUpdate = true;
	}
	
	public void setMatCamera(Matrix4 newMatCamera) {		
		this.matCamera.set(newMatCamera);
		// Clearing the flag keeps the getters from overwriting this matrix with a lookAt rebuild
		// until a pose setter marks it dirty again.
		this.matCameraDirty = false;
		
		this.rmNeedsUpdate = true;
		
		// The product uses matProject as it stands. If that is dirty, getMatProjCamera rebuilds it
		// later and multiplies again.
		Matrix4.matrixMultiply(this.matProjCamera, this.matProject, this.matCamera);
	}
	
	public void setMatProject(Matrix4 newMatProject) {
		//Not sure if this function is a good idea...
		//(There's no way to set PerFovY, PerNearClip, PerFarClip, AspectRatio)
		
		this.matProject.set(newMatProject);
		// Like setMatCamera, this holds only until setMode or a lens setter marks the projection
		// dirty.
		this.matProjectDirty = false;
		
		this.rmNeedsUpdate = true;
		
		Matrix4.matrixMultiply(this.matProjCamera, this.matProject, this.matCamera);		
	}
	
	public void setPosition(float eyeX, float eyeY, float eyeZ) {
		
		if( (posOrigin.x != eyeX) || (posOrigin.y != eyeY) || (posOrigin.z != eyeZ) ) {		
			this.posOrigin.x = eyeX;
			this.posOrigin.y = eyeY;
			this.posOrigin.z = eyeZ;
			
			this.matCameraDirty = true;
			this.viewDirectionDirty = true;
			
			this.rmNeedsUpdate = true;
		}
	}
	
	public void setLook(float lookX, float lookY, float lookZ) {
		if( (posLookAt.x != lookX) || (posLookAt.y != lookY) || (posLookAt.z != lookZ) ) {
			this.posLookAt.x = lookX;
			this.posLookAt.y = lookY;
			this.posLookAt.z = lookZ;
			
			this.matCameraDirty = true;
			this.viewDirectionDirty = true;
			
			this.rmNeedsUpdate = true;
		}
	}

	/**
	 * The view direction depends only on eye and look-at, so the up vector leaves
	 * viewDirectionDirty untouched.
	 */
	public void setUp(float upX, float upY, float upZ) {
		if( (this.up.x != upX) || (this.up.y != upY) || (this.up.z != upZ) ) {
			this.up.x = upX;
			this.up.y = upY;
			this.up.z = upZ;
			
			this.matCameraDirty = true;
			
			this.rmNeedsUpdate = true;
		}
	}
	
	public void setPositionAndLook(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ, float upX, float upY, float upZ) {
		//Check all the inputs...only set the flags if some have actually changed
		if( (posOrigin.x != eyeX) || (posOrigin.y != eyeY) || (posOrigin.z != eyeZ) || (posLookAt.x != lookX) || (posLookAt.y != lookY) || (posLookAt.z != lookZ) || (up.x != upX) || (up.y != upY) || (up.z != upZ) ) {
			posOrigin.x = eyeX;
			posOrigin.y = eyeY;
			posOrigin.z = eyeZ;
			
			posLookAt.x = lookX;
			posLookAt.y = lookY;
			posLookAt.z = lookZ;
			
			up.x = upX;
			up.y = upY;
			up.z = upZ;
			
			this.matCameraDirty = true;
			this.viewDirectionDirty = true;
			
			this.rmNeedsUpdate = true;
		}		
	}
	
	/**
	 * Parameters map in order onto left, right, bottom, top, near and far.
	 */
	public void setLensOrtho(float minX, float maxX, float minY, float maxY, float minZ, float maxZ) {
		
		//Check if the values have changed and only update the flags if so
		if(   (minX != orthoLeft)
		   || (maxX != orthoRight)
		   || (minY != orthoBottom)
		   || (maxY != orthoTop)
		   || (minZ != orthoNear)
		   || (maxZ != orthoFar)) {
			
			this.matProjectDirty = true;
			this.rmNeedsUpdate = true;
			
			orthoLeft = minX;
			orthoRight = maxX;
			orthoBottom = minY;
			orthoTop = maxY;
			orthoNear = minZ;
			orthoFar = maxZ;			
		}
	}

	public void setLensPerspective(float aFovY, float aNearClipDist, float aFarClipDist) {
		
		//Check if the values have changed and only update the flags if so
		if(  (perFovY != aFovY) || (perNearClip != aNearClipDist) || (perFarClip != aFarClipDist) ) {
			
			this.matProjectDirty = true;
			this.rmNeedsUpdate = true;
			
			perFovY = aFovY;
			perNearClip = aNearClipDist;
			perFarClip = aFarClipDist;
		}
	}
	
	public float getFOVVertical() {
		return perFovY;
	}
	
	public float getFOVHorizontal() {
		return fovVerticalToHorizontal(perFovY, aspectRatio);
	}
	
	/**
	 * Orthographic mode ignores distance and returns the box width. Perspective mode scales with
	 * distance, for example 91.5° at distance 10 ≈ 20.5.
	 */
	public float getFOVHorizontalSize(float distance) {
		return (camMode == MODE_ORTHO) ? (orthoRight - orthoLeft) : fovSizeAtDistance(getFOVHorizontal(), distance);
	}
	
	public float getFOVVerticalSize(float distance) {
		return (camMode == MODE_ORTHO) ? (orthoTop - orthoBottom) : fovSizeAtDistance(getFOVVertical(), distance);
	}
	
	public void setAspectRatio(float aAspectRatio) {
		
		if( aspectRatio != aAspectRatio ) {
		
			this.matProjectDirty = true;
			this.rmNeedsUpdate = true;
			
			aspectRatio = aAspectRatio;
		}
	}
	
	public float getAspectRatio() {
		
		return aspectRatio;
	}
	
	/**
	 * Copies the lens only for the source's active mode; the other mode's values stay as this
	 * camera had them. setMode runs first, so every cache is rebuilt afterwards.
	 */
	public void copyExistingCamera(Camera c) {
		
		this.setMode(c.camMode);
		
		if( c.camMode == MODE_ORTHO ) {
			
			this.setLensOrtho(c.orthoLeft, c.orthoRight, c.orthoBottom, c.orthoTop, c.orthoNear, c.orthoFar);
		} else {
			
			this.setLensPerspective(c.perFovY, c.perNearClip, c.perFarClip);
		}
		
		this.setPositionAndLook(c.posOrigin.x, c.posOrigin.y, c.posOrigin.z, c.posLookAt.x, c.posLookAt.y, c.posLookAt.z, c.up.x, c.up.y, c.up.z);
		
		this.setAspectRatio(c.aspectRatio);
	}
	
	/**
	 * Returns the internal vector itself. Writing through it changes the pose without raising any
	 * dirty flag.
	 */
	public Vector3 getPosition() {
		
		return posOrigin;
	}
	
	public Vector3 getLook() {
		
		return posLookAt;
	}
	
	public Vector3 getUp() {
		
		return up;
	}
	
	/**
	 * Cached unit vector from eye toward look-at, recomputed only after eye or look-at changes.
	 */
	public Vector3 getDirection() {
		
		if( viewDirectionDirty ) {
			
			this.viewDirection.set(this.posLookAt);
			this.viewDirection.subtract(this.posOrigin);
			this.viewDirection.normalize();
			
			this.viewDirectionDirty = false;
		}
		
		return viewDirection;
	}

	public Matrix4 getMatCamera() {
		
		if( matCameraDirty )
		{
			refreshMatCamera();
		}

		return matCamera;
	}
	
	public Matrix4 getMatProjection() {
		
		if( matProjectDirty )
		{
			refreshMatProjection();
		}

		return matProject;
	}
	
	/**
	 * Camera is refreshed before projection. Both refreshes recompute the product, so whichever
	 * runs last leaves it built from two current matrices.
	 */
	public Matrix4 getMatProjCamera() {
		
		if( matCameraDirty )
		{
			refreshMatCamera();
		}
		
		if( matProjectDirty )
		{
			refreshMatProjection();
		}
		
		return matProjCamera;
	}
	
	private void refreshMatProjection() {
		
		if( camMode == MODE_ORTHO ) {
			
			matProject.matrixOrtho(orthoLeft, orthoRight, orthoBottom, orthoTop, orthoNear, orthoFar);
		} else {
			
			matProject.matrixPerspective(perFovY, aspectRatio, perNearClip, perFarClip);
		}
		
		// May use a stale matCamera when called from getMatProjection. getMatProjCamera avoids
		// this by refreshing the camera first.
		Matrix4.matrixMultiply(matProjCamera, matProject, matCamera);
		
		//Set the dirty flag to false
		matProjectDirty = false;
	}
	
	private void refreshMatCamera() {
		
		this.matCamera.lookAt(posOrigin.x, posOrigin.y, posOrigin.z, posLookAt.x, posLookAt.y, posLookAt.z, up.x, up.y, up.z);
		
		// Pairs with the multiply in refreshMatProjection so that either refresh alone leaves
		// matProjCamera consistent with the matrices it has.
		Matrix4.matrixMultiply(this.matProjCamera, this.matProject, this.matCamera);
		
		//Set the dirty flag to false
		matCameraDirty = false;
	}	
}
