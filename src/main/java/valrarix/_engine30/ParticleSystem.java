package valrarix._engine30;

import android.annotation.TargetApi;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * A fixed-size pool of particles that are spawned, animated and rendered either
 * one mesh draw per particle or, with useFastRendering, as a single batched
 * draw of camera-facing quads (or line quads when isLine is set).
 * <ul>
 * <li>After setting the output parameters, call {@link #setUsageFlags()} so the
 * ParticleSystem can skip color interpolation when it is not needed.</li>
 * <li>Call {@link #update(float)} to animate the particles.</li>
 * <li>Call one of the render() methods to draw them.</li>
 * </ul>
 */
@TargetApi(8)
public class ParticleSystem {

    /**
     * Color for particles at their birth.
     */
    protected final Vector4 startColor = new Vector4(1, 1, 1, 1);

    /**
     * Color for particles at their death.
     */
    protected final Vector4 destColor = new Vector4(1, 1, 1, 1);

    /**
     * Controls the color of the particle over its lifetime, if specified. The
     * entries are blended evenly across the lifetime and replace the
     * startColor/destColor interpolation.
     */
    protected Vector4[] colorGraph = null;

    /**
     * Specify a 3D mesh to drape textures on.
     *
     */
    protected String meshName = "plane_16x16";

    /**
     * Specify a shader to be used to render particles for this system.
     *
     */
    protected String shaderName = "p_basic";

    /**
     * Specify a texture to be draped across each particle for this system.
     *
     */
    protected String texName = "white_dot";

    /**
     * Direction the system flows in by default. When set and a direction is
     * passed to render(), the system is rotated from this direction to that one.
     */
    protected Vector3 flowDirection = null;

    /**
     * Time between particle spawns.
     *
     */
    protected float spawnRate = 1f;

    /**
     * Variance of the next particle spawn - the next spawn will get the next
     * particle in spawnRate +/- spawnRateVariance.
     *
     */
    protected float spawnRateVariance = 0.2f;

    /**
     * If greater than 0 while enableSpawning is true, this many particles are
     * spawned at once on the next update and spawning is then disabled.
     * Defaults to 0.
     *
     */
    protected int spawnBurst = 0;

    /**
     * If non-zero, every particle spawn will adjust it's spawn position by
     * result+rnd(-spawnRangeX, spawnRangeX). Defaults to 0.
     *
     */
    protected float spawnRangeX = 0.0f;

    /**
     * If non-zero, every particle spawn will adjust it's spawn position by
     * result+rnd(-spawnRangeY, spawnRangeY). Defaults to 0.
     *
     */
    protected float spawnRangeY = 0.0f;

    /**
     * If non-zero, every particle spawn will adjust it's spawn position by
     * result+rnd(-spawnRangeZ, spawnRangeZ). Defaults to 0.
     *
     */
    protected float spawnRangeZ = 0.0f;
    
    /** Used for generating the spawn position from a Domain (overrides the spawn ranges). */
    protected GlobalRand.Domain spawnDomain = null;

    /**
     * If set greater than 0, enable animated frames for the particle mesh.
     *
     */
    protected int animLastFrame = 0;

    /**
     * Number of frames per unit of time.
     *
     */
    protected float animFramerate = 20f;

    /**
     * Animation frame to start drawing particles at.
     *
     */
    protected int animFrameOffset = 0;

    /**
     * Time since birth of the system.
     *
     */
    protected float sTimeElapsed = 0f;

    /**
     * If true, the system is rotated around Z to follow the camera direction.
     */
    protected boolean orientOnZ = false;
    
    /**
     * When true, particles will spawn as frequently as <pre>spawnRate</pre> specifies.
     */
    public boolean enableSpawning = true;
    
    /**
     * Render particles like lines from their tail to their position. Only
     * useFastRendering can currently draw it.
     */
    public boolean isLine = false;
    
    /** private graph status-keeping variables */
    private float _timeSinceLastSpawn = 0f;
    /**
     * This offset is added to spawnRate for the next spawn. It starts at 0 and is redrawn in
     * [-spawnRateVariance, spawnRateVariance] after each spawn.
     */
    private float _nextSpawnRateVariance = 0;
    private boolean _useColor = true; // set AFTER initializing appearance

    /** which frame are we on for particle animations */
    protected int _animCurrentFrame = 0;

    /** elapsed time for frame animations */
    private float _animTimeElapsed = 0f;

    /**
     * Aggregates the number of particles currently alive.
     *
     */
    private int _numParticles = 0;

    /** Number of particles alive */
    public int getNumParticles() { return _numParticles; }
    
    /**
     * Controls which particle rendering method to use: false draws the mesh
     * once per particle, true draws all particles in one batched call.
     *
     */
    protected boolean useFastRendering = false;
    
    /** If true, the fast buffers need to be fully rewritten */
    protected boolean fastBuffersNeedUpdate = true;
	

	// faster draw buffers
	private FloatBuffer bufPosition;
	private FloatBuffer bufTailDelta; // for line rendering
	private FloatBuffer bufUV;
	private FloatBuffer bufTranslation;
	private FloatBuffer bufAngle;
	private FloatBuffer bufColor;
	private IntBuffer bufIndex;
    private float[] arPosition;
    private float[] arTailDelta; // for line rendering
    private float[] arUV;
    private float[] arTranslation;
    private float[] arAngle;
    private float[] arColor;
    private int[] arIndex;
    // for use in fast rendering
    private Vector3 vecScratch;
    private Matrix4 matFacing;	 
    /**
     * -1 means no index buffer exists, and the fast renderers draw nothing until initFastBuffers
     * sets it.
     */
    private int bufIndexHandle = -1; // aggregate all index draws to a single OGL buffer
    private boolean createFastBuffers = true;
    
    /** Array of particle structures, sized by {@link #maxParticleCount()}. */
    protected final Particle[] _particles = new Particle[maxParticleCount()];

    /**
     * _particles is sized and filled while ParticleSystem itself is being constructed, before any
     * subclass field is initialized. Overrides of maxParticleCount() and newParticle() must
     * therefore not depend on subclass fields.
     */
    public ParticleSystem() {
        for (int i = 0; i < _particles.length; i++) {
            _particles[i] = newParticle();
        }
    }
    
    // lays out static things that won't change on id buffers
    private void initFastBuffers() {
    	if (!createFastBuffers)
    		return;

    	vecScratch = new Vector3();
    	matFacing = new Matrix4();
    	
		int max = maxParticleCount();
		// Each quad has four corners. Per corner there are 3 position floats, 2 UV, 3 translation,
		// 1 angle and 4 color floats, and each quad needs 6 indices for two triangles. With the
		// default 32 particles that is 128 corners, 384 position floats and 192 indices.
		arPosition = new float[max*4*3];
		arUV = new float[max*4*2];
		arTranslation = new float[max*4*3];
		arAngle = new float[max*4*1];
		arColor = new float[max*4*4];
		arIndex = new int[max*6];
		bufPosition = Utility.newFloatBuffer(max*4*3);
		bufUV = Utility.newFloatBuffer(max*4*2);
		bufTranslation = Utility.newFloatBuffer(max*4*3);
		bufAngle = Utility.newFloatBuffer(max*4*1);
		bufColor = Utility.newFloatBuffer(max*4*4);
		bufIndex = Utility.newIntBuffer(max*6);
		
		// Tail arrays exist only if isLine was set when the buffers were first built. After isLine
		// changes, the next render needs deleteFastBuffers (through reload) so that they are
		// rebuilt.
		if (isLine) {
			arTailDelta = new float[max*4*3]; // the tail is delta of start to tail
			bufTailDelta = Utility.newFloatBuffer(max*4*3);
		}
		
		// stock it full
		for (int i = 0; i < _particles.length; i++) {
			int offset = i * 4; // 4 corners per quad
			// fill vertex UVs
			for (int v=0; v < 4; v++) {
				int uvOffset = offset*2 + (v*2);
				switch (v) {
					case 0: arUV[uvOffset+0]=1; arUV[uvOffset+1]=1;	break;
					case 1: arUV[uvOffset+0]=1; arUV[uvOffset+1]=0;	break;
					case 2: arUV[uvOffset+0]=0; arUV[uvOffset+1]=0;	break;
					case 3: arUV[uvOffset+0]=0; arUV[uvOffset+1]=1;	break;
				}
			}

			// stock the indices
			offset = i * 6;
			// Triangles (0,1,3) and (3,1,2) share the 1–3 diagonal.
			arIndex[offset+0] = i*4 + 0; // triangle 0
			arIndex[offset+1] = i*4 + 1;
			arIndex[offset+2] = i*4 + 3;
			arIndex[offset+3] = i*4 + 3; // triangle 1
			arIndex[offset+4] = i*4 + 1;
			arIndex[offset+5] = i*4 + 2;
		}
		
		// set all particle positions to 0
		for (int i = 0; i < arPosition.length; i++) {
			arPosition[i] = 0f;
		}
		
		// vertex UVs
		bufUV.put(arUV);
		((Buffer) bufUV).rewind();
		
		// indices
		bufIndex.put(arIndex);
		((Buffer) bufIndex).rewind();
		
		IntBuffer buf = Utility.newIntBuffer(1);
		GL20.gl.glGenBuffers(1, buf);
		bufIndexHandle = buf.get(0);
		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
		// The size is in bytes, 4 per int, so 32 particles give 192 indices and 768 bytes. The
		// indices never change, so they are uploaded only once.
		GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndex.capacity() * 4, bufIndex, GLES20.GL_STATIC_DRAW);
		
    	// Later calls return early until deleteFastBuffers sets the flag again.
    	createFastBuffers = false;
    }

    private void deleteFastBuffers() {
    	// Only the GL index buffer is deleted explicitly; the arrays and FloatBuffers are simply
    	// dropped.
    	if (bufIndexHandle != -1) {
    		IntBuffer b = Utility.newIntBuffer(1);
    		b.put(bufIndexHandle);
    		((Buffer) b).rewind();
    		GL20.gl.glDeleteBuffers(1, b);
    	}
    	bufPosition = null;
    	bufTailDelta = null;
    	bufUV = null;
    	bufTranslation = null;
    	bufAngle = null;
    	bufColor = null;
    	bufIndex = null;
    	arPosition = null;
    	arTailDelta = null;
    	arUV = null;
    	arTranslation = null;
    	arAngle = null;
    	arColor = null;
    	arIndex = null;
    	createFastBuffers = true;
    }
    
    /**
     * Frees all allocated fast rendering buffers.
     */
    public void delete() {
    	deleteFastBuffers();
    }

    /**
     * Return the age of the particle system.
     *
     */
    public float getTimeElapsed() {
        return sTimeElapsed;
    }

    /**
     * Number of particle structures allocated for this system.
     * 
     * @return 32 default.
     *
     */
    protected int maxParticleCount() {
        return 32;
    }

    /**
     * Creates one particle structure for the pool. Override to return a
     * subclass of {@link Particle}.
     */
    protected Particle newParticle() { return new Particle(); }

    /**
     * Checks whether the start/dest colors or color graph actually change the
     * particle color, and sets a flag to skip color interpolation when they don't.
     *
     */
    protected void setUsageFlags() {
        // Pure white start and dest make the blend a no-op, so color only matters when a
        // colorGraph exists. Run this after changing any of these three. _useColor starts true.
        if (startColor.x == 1f && startColor.y == 1f && startColor.z == 1f && startColor.a == 1f &&
            destColor.x == 1f && destColor.y == 1f && destColor.z == 1f && destColor.a == 1f) {
            _useColor = colorGraph != null;
        }
        else
            _useColor = true;
    }

    /**
     * Update the particles in the system.
     *
     * @param timeDelta Amount of time to update.
     */
    public void update(float timeDelta) {
    	// This is taken before spawns and deaths, so the dirty check below also catches particles
    	// that died during this update.
    	int startingNumParticles = _numParticles;
        int createNew = 0;

        // do we need to spawn any new particles?
        if (enableSpawning) {
            if (spawnBurst > 0) {
                createNew = spawnBurst;
                // spawnBurst is left as it is, so setting enableSpawning true again fires the same
                // burst again.
                enableSpawning = false;
            }
            else if (_numParticles < maxParticleCount()) {
            	// momentum for rate
            	_timeSinceLastSpawn += timeDelta;
            	// Each pass spends one interval of spawnRate plus the current variance and asks
            	// for one spawn. Whatever is left over carries to the next update. With spawnRate
            	// 1, no variance and 2.5 accumulated, the first pass leaves 1.5 and the second
            	// leaves 0.5, so two spawns are asked for. spawnRate must stay above
            	// spawnRateVariance, otherwise an interval can be zero or negative and this loop
            	// never ends.
            	while(_timeSinceLastSpawn + _nextSpawnRateVariance > spawnRate) {
            		_timeSinceLastSpawn -= (spawnRate + _nextSpawnRateVariance);
            		// set new variance for next spawn
            		_nextSpawnRateVariance = GlobalRand.floatRange(-spawnRateVariance, spawnRateVariance);
            		createNew++;
            	}
            }
        }

        for (int i = 0; i < _particles.length; i++) {
            Particle p = _particles[i];

            // if this particle survives the update, continue
            if (p.alive) {
                if (!p.update(timeDelta)) {
                    _numParticles--;
                }
            }
            else if (createNew > 0) {
            	// momentum for rate
        		float fakeTimeElapsed = 0f;
            	// Spawns owed from one update are staggered as if they were born earlier. With
            	// three owed and spawnRate 0.5, the first particle is advanced 1.0, the second 0.5
            	// and the last 0. Burst particles all start at 0. Requests beyond the free slots
            	// in this pass are lost, because createNew is local.
            	if (createNew > 1 && spawnBurst == 0)
            		fakeTimeElapsed = (createNew - 1) * spawnRate;
                particleSetup(p);
                // This must follow particleSetup, which resets angles and scales before an
                // override may set new ones. The flags are computed from whatever values are in
                // place at this point.
                p.setUsageFlags();

                // fake fast forward to this point and use it, counted only when it survives that
                if (p.update(fakeTimeElapsed))
                    _numParticles++;
                createNew--;
            }
        }

        if (animLastFrame > 0) {
            // based on framerate and time since last frame, animate
            _animTimeElapsed += timeDelta;
            _animCurrentFrame = (int)(_animTimeElapsed * animFramerate);
            _animCurrentFrame += animFrameOffset;
            // Frames run from 0 to animLastFrame. With animFramerate 20, 0.5 elapsed,
            // animFrameOffset 2 and animLastFrame 7, the frame is 10 + 2 = 12, and 12 % 8 = 4.
            _animCurrentFrame %= (animLastFrame + 1);
        }

        sTimeElapsed += timeDelta;
        
        // dirty up fast buffers
        if (_numParticles > 0 || startingNumParticles > 0) {
        	fastBuffersNeedUpdate = true;
        }
    }

    // Workhorses

    public void render(RenderManager rm, Vector3 systemOrigin) {
        render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, null);
    }
    public void render(RenderManager rm, Vector3 systemOrigin, Vector3 direction) {
        render(rm, systemOrigin.x, systemOrigin.y, systemOrigin.z, direction);
    }
    public void render(RenderManager rm, float originX, float originY, float originZ) {
    	render(rm, originX, originY, originZ, null);
    }
    public void render(RenderManager rm, float originX, float originY, float originZ, Vector3 direction) {
    	if (!useFastRendering) {
    		Mesh m = rm.meshManager.getMeshByName(meshName);
    		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
    		rm.bind(sp);
    		sp.setSample(15, 0);
    		rm.texManager.bindTextureID(texName);
    		if (direction != null && flowDirection != null) {
    			// The orientation rotation takes the place of the identity reset below.
    			handleOrientation(rm, direction);
    		}
    		else
    			rm.matModelIdentity();
    		if (orientOnZ) {
    			float angle = rm.getCamera().getDirection().angleZ() - 90;
    			rm.matModelRotate(angle, 0, 0, 1);
    		}
    		rm.matModelTranslate(originX, originY, originZ);
    		rm.bindTransforms();

    		renderStart(rm, sp, m);

    		m.renderFrame_setup(sp, _animCurrentFrame, -1, 0);
    		for (int i = 0; i < _particles.length; i++) {
    			Particle p = _particles[i];
    			if (p.alive) {
    				p.render(rm, sp, m);
    			}
    		}
    		m.renderFrame_clear();

    		renderEnd(rm);
    	}
    	else {
    		initFastBuffers(); // applies only once
    		// Nothing is left bound while the client-side FloatBuffers are handed to the shader.
    		// The element buffer is bound again just before drawing.
    		GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    	
    		if (isLine)
    			renderFastLines(rm, originX, originY, originZ, direction);
    		else
    			renderFastPoints(rm, originX, originY, originZ, direction);
    	}
    }

    public void renderFastPoints(RenderManager rm, float originX, float originY, float originZ, Vector3 direction) {
    	if (bufIndexHandle != -1) { // initialized?
    		
    		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
    		rm.bind(sp);
    		rm.texManager.bindTextureID(texName);
    		
    		rm.matModelIdentity();
    		rm.matModelTranslate(originX, originY, originZ);
    		rm.bindTransforms();
    		
    		// billboard to camera: the camera rotation without its translation, inverted
    		matFacing.set(rm.getCamera().getMatCamera());
    		matFacing.getTranslation(vecScratch);
    		matFacing.translate(-vecScratch.x, -vecScratch.y, -vecScratch.z);
    		Matrix4.invert(matFacing, matFacing);
    		sp.setUniform(30, matFacing);
    		
    		// The CPU arrays are rewritten only when update() dirtied them, but they are copied
    		// into the FloatBuffers every frame.
    		if (fastBuffersNeedUpdate) {
    		
				for (int i = 0; i < _particles.length; i++) {
					Particle p = _particles[i];
					int offset = i * 4; // 4 corners per quad
					int sOffset3 = offset * 3; // 3 floats per corner
					int sOffset4 = offset * 4; // 4 floats per corner

					// for each vertex in this particle
					for (int v=0; v < 4; v++) {
						int soffset1 = offset+v;
						int soffset3 = sOffset3 + (v*3);
						int soffset4 = sOffset4 + (v*4);

						if (p.alive) {
							switch (v) {
								case 0:
									// Corners are _scale.x wide and _scale.z tall. With _scale.x 2
									// and _scale.z 4 the corners are (1,-2), (1,2), (-1,2) and
									// (-1,-2), matching UVs (1,1), (1,0), (0,0) and (0,1).
									arPosition[soffset3] 	=  0.5f * p._scale.x;
									arPosition[soffset3+1] 	= -0.5f * p._scale.z; // replace z with y
									break;
								case 1:
									arPosition[soffset3] 	=  0.5f * p._scale.x;
									arPosition[soffset3+1]  =  0.5f * p._scale.z; // replace z with y
									break;
								case 2:
									arPosition[soffset3] 	= -0.5f * p._scale.x;
									arPosition[soffset3+1] 	=  0.5f * p._scale.z; // replace z with y
									break;
								case 3:
									arPosition[soffset3] 	= -0.5f * p._scale.x;
									arPosition[soffset3+1] 	= -0.5f * p._scale.z; // replace z with y
									break;
							}

							// set colors
							arColor[soffset4+0] = p._color.x;
							arColor[soffset4+1] = p._color.y;
							arColor[soffset4+2] = p._color.z;
							arColor[soffset4+3] = p._color.a;

							// set angles
							arAngle[soffset1]=p._angle;

							// apply elapsed time to positions
							arTranslation[soffset3] = p._position.x;
							arTranslation[soffset3+1] = p._position.y;
							arTranslation[soffset3+2] = p._position.z;
						}
						else { // disable
							// A dead particle collapses to four corners at 0, so its triangles
							// have no area. It is still drawn, because the index count covers the
							// whole pool.
							arPosition[soffset3]=0;
							arPosition[soffset3+1]=0;
							arPosition[soffset3+2]=0;
						}
					}
				}
				
				fastBuffersNeedUpdate = false;
    		}

    		// handle dynamic updates to buffer
	        bufPosition.put(arPosition);
	        ((Buffer) bufPosition).rewind();
	        bufColor.put(arColor);
	        ((Buffer) bufColor).rewind();
	        bufTranslation.put(arTranslation);
	        ((Buffer) bufTranslation).rewind();
	        bufAngle.put(arAngle);
	        ((Buffer) bufAngle).rewind();
	        // apply these buffers to the shader's current attributes
    		sp.setAttribute(0, bufPosition);
    		sp.setAttribute(4, bufUV);
    		sp.setAttribute(2, bufColor);
    		sp.setAttribute(6, bufTranslation);
    		sp.setAttribute(12, bufAngle);
    		sp.setSample(15, 0);
    		rm.texManager.bindTextureID(texName);
    		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
    		// This draws all maxParticleCount() quads. OpenGL ES 2.0 accepts GL_UNSIGNED_INT
    		// indices only with the OES_element_index_uint extension.
    		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, bufIndex.capacity(), GLES20.GL_UNSIGNED_INT, 0);
    	}
    }

    public void renderFastLines(RenderManager rm, float originX, float originY, float originZ, Vector3 direction) {
    	if (bufIndexHandle != -1) { // initialized?
    		
    		ShaderProgram sp = rm.shaderManager.getProgram(shaderName);
    		rm.bind(sp);
    		rm.texManager.bindTextureID(texName);
    		
			rm.matModelIdentity();
    		rm.matModelTranslate(originX, originY, originZ);
    		rm.bindTransforms();
    		
			// camera position relative to the system origin
			vecScratch = rm.getCamera().getPosition();
			// Translations are relative to the system origin, so the camera position is shifted
			// into the same space.
			sp.setUniform(33, vecScratch.x - originX, vecScratch.y - originY, vecScratch.z - originZ);
    		
    		if (fastBuffersNeedUpdate) {
    		
				for (int i = 0; i < _particles.length; i++) {
					Particle p = _particles[i];
					int offset = i * 4;
					int sOffset3 = offset * 3; // only XYZ
					int sOffset4 = offset * 4; // color RBGA

					// for each vertex in this particle
					for (int v=0; v < 4; v++) {
						int soffset3 = sOffset3 + (v*3);
						int soffset4 = sOffset4 + (v*4);

						if (p.alive) {
							switch (v) {
								// position controls
								case 0: arPosition[soffset3] = 0.5f * p._scale.x; break;
								// Only these two corners set y, to 1. Corners 0 and 3 never write
								// y, so it stays at the 0 from the initial fill or from the
								// disable branch. Z is never written for live particles and stays
								// 0.
								case 1: arPosition[soffset3] = 0.5f * p._scale.x;  arPosition[soffset3+1] = 1; break;
								case 2: arPosition[soffset3] = -0.5f * p._scale.x; arPosition[soffset3+1] = 1; break;
								case 3: arPosition[soffset3] = -0.5f * p._scale.x; break;
							}

							// set colors
							arColor[soffset4+0] = p._color.x;
							arColor[soffset4+1] = p._color.y;
							arColor[soffset4+2] = p._color.z;
							arColor[soffset4+3] = p._color.a;

							// apply elapsed time to positions
							arTailDelta[soffset3] = p._tailPosition.x - p._position.x;
							arTailDelta[soffset3+1] = p._tailPosition.y - p._position.y;
							arTailDelta[soffset3+2] = p._tailPosition.z - p._position.z;
							arTranslation[soffset3] = p._position.x;
							arTranslation[soffset3+1] = p._position.y;
							arTranslation[soffset3+2] = p._position.z;
						}
						else { // disable
							arPosition[soffset3]=0;
							arPosition[soffset3+1]=0;
							arPosition[soffset3+2]=0;
						}
					}
				}
				
				fastBuffersNeedUpdate = false;
    		}

    		// handle dynamic updates to buffer
	        bufPosition.put(arPosition);
	        ((Buffer) bufPosition).rewind();
	        bufTailDelta.put(arTailDelta);
	        ((Buffer) bufTailDelta).rewind();
	        bufColor.put(arColor);
	        ((Buffer) bufColor).rewind();
	        bufTranslation.put(arTranslation);
	        ((Buffer) bufTranslation).rewind();
	        // apply these buffers to the shader's current attributes
    		sp.setAttribute(0, bufPosition);
    		sp.setAttribute(1, bufTailDelta);
    		sp.setAttribute(4, bufUV);
    		sp.setAttribute(2, bufColor);
    		sp.setAttribute(6, bufTranslation);
    		sp.setAttribute(12, bufAngle);
    		sp.setSample(15, 0);
    		rm.texManager.bindTextureID(texName);
    		GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, bufIndexHandle);
    		GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, bufIndex.capacity(), GLES20.GL_UNSIGNED_INT, 0);
    	}
    }

    // lets a particle system optionally do things during renderstart and renderend.
    protected void renderStart(RenderManager rm) {
        ;
    }

    /**
	 * Same as {@link #renderStart(RenderManager rm)} method, but gives you the shader
	 * and mesh being used to render.
	 */
    protected void renderStart(RenderManager rm, ShaderProgram sp, Mesh m) {
      // Forwarding lets a subclass override either form.
      renderStart(rm);
    }
    protected void renderEnd(RenderManager rm) {
        ;
    }

    /**
     * Reloads the mesh and texture and drops the fast rendering buffers so they
     * are rebuilt on the next render.
     *
     */
    public void reload(RenderManager rm) {
    	if (meshName != null)
    		rm.meshManager.createMeshFromFile(meshName);
        if (texName != null)
        	rm.texManager.loadTextureFromPath(texName);
        // Dropping the fast buffers makes the next fast render rebuild the arrays and the GL index
        // buffer.
        deleteFastBuffers();
    }

    /**
     * Kill all particles and restart the system's elapsed time.
     *
     */
    public void reset() {
        for (int i = 0; i < _particles.length; i++) {
            _particles[i].alive = false;
        }
        _numParticles = 0;
        sTimeElapsed = 0;
    }

    // rotates the model from flowDirection to the new direction
    protected void handleOrientation(RenderManager rm, Vector3 newDirection) {
        if (orientScratch == null)
        	orientScratch = new Vector3();

        Vector3.crossProduct(orientScratch, flowDirection, newDirection);
        orientScratch.normalize();
        // acos needs a dot product within [-1, 1], so both directions should be unit length.
        // Parallel or opposite directions give a zero cross product, which leaves no rotation
        // axis.
        float angle = (float)Math.acos(newDirection.dotProduct(flowDirection)) * 57.295776f; // radians to degrees
        rm.matModelCreateRotation(angle, orientScratch.x, orientScratch.y, orientScratch.z);
    }
    private Vector3 orientScratch;
    
    /**
     * Interpolation for colors controlled by a color graph.
     *
     */
    public static void vec4FromGraph(Vector4 dest, float percentageComplete, Vector4[] graph) {

        final int lastIndex = graph.length - 1;
        // With three entries, lastIndex is 2, and percentage 0.75 gives 1.5, so entries 1 and 2
        // are blended half and half. At 1.0 both indices clamp to 2 and entry 2 is returned. A
        // one-entry graph always returns that entry. The graph must not be empty.
        final float valAdjusted = percentageComplete * lastIndex;
        int indexLower = (int)(valAdjusted);
        int indexUpper = (int)(valAdjusted)+1;
        if (indexLower >= lastIndex)
            indexLower = lastIndex;
        if (indexUpper >= lastIndex)
            indexUpper = lastIndex;
        final float amount = valAdjusted - indexLower;
        final Vector4 main = graph[indexLower];
        final Vector4 blend = graph[indexUpper];
        final float X = (main.x * (1f-amount)) + (blend.x * amount);
        final float Y = (main.y * (1f-amount)) + (blend.y * amount);
        final float Z = (main.z * (1f-amount)) + (blend.z * amount);
        final float A = (main.a * (1f-amount)) + (blend.a * amount);
        dest.x = X; dest.y = Y; dest.z = Z; dest.a = A;
    }

    // ---- subclasses
    
    /**
     * Particle class can be extended to override particle rendering or add
     * parameters.
     */
    public class Particle {
        /**
         * Base velocity for this particle.
         */
        public Vector3 startVelocity = new Vector3();

        /**
         * Velocity at the end of this particle's lifetime.
         */
        public Vector3 destVelocity = new Vector3();

        /**
         * Starting scale for this particle.
         */
        public Vector3 startScale = new Vector3();
        
        /**
         * Ending scale value for this particle.
         */
        public Vector3 destScale = new Vector3();
        
        /**
         * Creating a color graph for the particle will override the color described by
         * the system's startColor, destColor and colorGraph.
         */
        public Vector4[] partColorGraph = null;

        /**
         * Lifetime of the particle; set to 1 on reset.
         */
        public float lifetime;

        /**
         * Angle change per unit of time, used when startAngle and destAngle are equal.
         */
        public float angularVelocity;

        /**
         * Starting angle value.
         */
        public float startAngle;

        /**
         * Ending angle value.
         */
        public float destAngle;

        /**
         * Controls whether the particle is alive.
         */
        public boolean alive = false;
        
        /** This particle's position. */
        protected Vector3 _position = new Vector3(0, 0, 0);
        
        /** Tail position for line particles, allocated on {@link #reset()} when the system draws lines.
         */
        protected Vector3 _tailPosition;
        
        /**
         * Current scale, do NOT modify at runtime.
         */
        protected Vector3 _scale = new Vector3(1, 1, 1);

        /**
         * Current color, do NOT modify at runtime.
         */
        protected Vector4 _color = new Vector4(1, 1, 1, 1);

        /** For line particles, fraction of the lifetime before the tail starts to move.
         */
        public float tailDelay = 0.75f;
        
        /**
         * Angle that is sent to shader.
         */
        protected float _angle = 0f;

        /**  If false, the interpolation for _angle is skipped.
         */
        private boolean _useAngles = false;

        /** If false, the interpolation for _scale is skipped.
         */
        private boolean _useScale = false;

        /** Time elapsed since particle launched. */
        protected float _timeElapsed = 0f;

        /**
         * Only position, time, velocities, scales, angles, lifetime and the tail are reset.
         * angularVelocity, tailDelay, partColorGraph and the current _color, _scale and _angle
         * carry over from the previous life.
         */
        void reset() {
            _position.set(0, 0, 0);
            _timeElapsed = 0f;

            startVelocity.set(0, 0, 0);
            destVelocity.set(0, 0, 0);

            startScale.set(1, 1, 1);
            destScale.set(1, 1, 1);

            startAngle = 0;
            destAngle = 0;
            lifetime = 1;
            
            // The tail vector exists only if isLine was true at reset. particleSetup writes it
            // right after.
            if (isLine) {
            	if (_tailPosition == null)
            		_tailPosition = new Vector3();
            	else
            		_tailPosition.set(0, 0, 0);
            }
        }

        public Vector3 getPosition() { return _position; }
        
        /**
         * Flags angle/scale interpolation to be calculated on update.
         * Already fired by ParticleSystem that owns it, no need to call
         * externally.
         */
        public void setUsageFlags() {
            if (startAngle != destAngle) {
                _useAngles = true;
            }
            else {
                _useAngles = false;
                _angle = startAngle; // init
            }
    		// Scale is interpolated only when start or dest differs from 1 on some axis.
    		if (startScale.x == 1 && startScale.y == 1 && startScale.z == 1 &&
    			destScale.x == 1 && destScale.y == 1 && destScale.z == 1)
    			_useScale = false;
    		else _useScale = true;
        }

        
        /**
         * True to continue keeping particle, false once its lifetime is over.
         */
        public boolean update(float timeDelta) {
            boolean returnValue = false;

            _timeElapsed += timeDelta;

            // Death is strict, so at exactly lifetime the particle still updates with percentage
            // 1. lifetime must be above 0; at 0, a freshly spawned particle would compute 0/0.
            if (_timeElapsed > lifetime) {
                alive = false;
            }
            else {
            	// draw color
            	float percentage = _timeElapsed / lifetime;
            	float invPercentage = 1f - percentage;
                if (_useColor) {
                	if (colorGraph == null) {
						_color.x = (startColor.x * invPercentage) + (destColor.x * percentage);
						_color.y = (startColor.y * invPercentage) + (destColor.y * percentage);
						_color.z = (startColor.z * invPercentage) + (destColor.z * percentage);
						_color.a = (startColor.a * invPercentage) + (destColor.a * percentage);
                	}
					else {
						vec4FromGraph(_color, percentage, colorGraph);
					}
				}
                // A particle's own graph is applied after the system colors and overwrites them,
                // even when _useColor is false.
                if (partColorGraph != null) {
					vec4FromGraph(_color, percentage, partColorGraph);
				}

                // scale
                if (_useScale) {
                	_scale.x = (startScale.x * invPercentage) + (destScale.x * percentage);
                	_scale.y = (startScale.y * invPercentage) + (destScale.y * percentage);
                	_scale.z = (startScale.z * invPercentage) + (destScale.z * percentage);
                }

                // interpolate the angle, or spin at angularVelocity
                if (_useAngles) {
                    _angle = (startAngle * invPercentage) + (destAngle * percentage);
                }
                else {
            		// With equal angles, _angle starts at startAngle (set in setUsageFlags) and
            		// then accumulates angularVelocity on every update.
            		_angle += angularVelocity*timeDelta;
            	}
                
                // velocity
            	float velX = (startVelocity.x * invPercentage) + (destVelocity.x * percentage);
            	float velY = (startVelocity.y * invPercentage) + (destVelocity.y * percentage);
            	float velZ = (startVelocity.z * invPercentage) + (destVelocity.z * percentage);
            	_position.x += velX * timeDelta;
            	_position.y += velY * timeDelta;
            	_position.z += velZ * timeDelta;

            	if (isLine) {
            		// The tail stays at the spawn point until tailDelay of the lifetime has
            		// passed. After that it follows a velocity blended by the excess. With
            		// tailDelay 0.75, lifetime 2 and 1.8 elapsed, tailPercentage is 0.15, so the
            		// tail moves at 85% startVelocity plus 15% destVelocity. The weight never
            		// exceeds 1 - tailDelay.
            		float tailPercentage = ((_timeElapsed / lifetime) - tailDelay);
            		if (tailPercentage > 0) {
            			float tailInvPercentage = 1f - tailPercentage;
            			float tailVelX = (startVelocity.x * tailInvPercentage) + (destVelocity.x * tailPercentage);
                    	float tailVelY = (startVelocity.y * tailInvPercentage) + (destVelocity.y * tailPercentage);
                    	float tailVelZ = (startVelocity.z * tailInvPercentage) + (destVelocity.z * tailPercentage);
            			_tailPosition.x += tailVelX * timeDelta;
                    	_tailPosition.y += tailVelY * timeDelta;
                    	_tailPosition.z += tailVelZ * timeDelta;
            		}
            	}
            	
                returnValue = true;
            }

            return returnValue;
        }

        public void render(RenderManager rm, ShaderProgram sp, Mesh m) {
        	sp.setUniform(32, _position);
        	sp.setUniform(42, _color);
        	sp.setUniform(34, _scale);
        	sp.setUniform(35, _angle);
        	m.renderFrame_render();
        }
    }
    
    /**
     * Particle setup handles the birth of particles into the system. The particle is
     * reset, then placed either by the spawnDomain or randomly within the spawn ranges.
     */
    public void particleSetup (Particle p) {
    	// generate a position
        p.reset();

        Vector3 particlePos = p.getPosition();
    	if (spawnDomain == null) {
	        // no domain - position is the origin fuzzed by the ranges
    		float rX = 0f;
    		float rY = 0f;
    		float rZ = 0f;
	        // A range at or below 0.01, including a negative one, leaves that axis at 0.
	        if (spawnRangeX > 0.01f)
	            rX = GlobalRand.floatRange(-spawnRangeX, spawnRangeX);
	        if (spawnRangeY > 0.01f) {
	        	rY = GlobalRand.floatRange(-spawnRangeY, spawnRangeY);
	        }
	        if (spawnRangeZ > 0.01f)
	            rZ = GlobalRand.floatRange(-spawnRangeZ, spawnRangeZ);
	        particlePos.set(rX, rY, rZ);
    	}
    	else { // domain has priority over range
    		// getPosition() returns the particle's own vector, so the domain writes the spawn
    		// point in place.
    		spawnDomain.generate(particlePos);
    	}
        
        if (isLine) {
        	p._tailPosition.x = particlePos.x;
        	p._tailPosition.y = particlePos.y;
        	p._tailPosition.z = particlePos.z;
        }

        p.alive = true;
    }

    private String arrayString(float[] farray) {
    	String result = "[ ";
    	for (int i = 0; i < farray.length; i++)
    		result += farray[i] + ", ";
    	result += " ]";
    	return result;
    }
}
