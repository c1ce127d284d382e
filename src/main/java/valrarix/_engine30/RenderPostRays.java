/*
 * Builds a radial light-ray image from a source texture in two private RGBA framebuffers, then
 * blends it onto whatever target is bound. Size changes only mark the object dirty, and the next
 * process call recreates both framebuffers and reloads the shaders and plane mesh, so process must
 * run before composite. process renders the source into sourceFBBlurred, then that result into
 * resultFB, drawing each pass twice. composite draws resultFB's colour texture as a full-screen
 * plane, optionally tinted. scratchVector4 is shared by ray-origin projection and alpha tinting.
 */
package valrarix._engine30;

/**
 * Renders an input texture onto a full-screen plane and applies a radial rays effect, drawing from an arbitrary point
 * on the screen.
 */
public class RenderPostRays
{
   private ShaderProgram compProgSimple;
   private ShaderProgram compProgTint;
   private Mesh plane;
   private ShaderProgram raysProg;

   private FrameBuffer resultFB;
   private FrameBuffer sourceFBBlurred;
   private int fbWidth = 0;
   private int fbHeight = 0;

   private float raysOriginU = 0.5f;
   private float raysOriginV = 0.5f;

   /**
    * Starts true so the first process call builds targets and loads assets.
    */
   private boolean dirty = true;

   private final Vector4 scratchVector4 = new Vector4();

   public RenderPostRays(int width, int height)
   {
      this.setSize(width, height);
   }

   public RenderPostRays()
   {
      this(0, 0);
   }

   public void loadAssets(RenderManager rm)
   {
      plane = rm.meshManager.getMeshByName("plane_rendertarget");
      raysProg = rm.shaderManager.createProgram("post_rays_radial_rgba", "post_rays_radial_vs", "post_rays_rgba_ps");
      compProgSimple = rm.shaderManager.createProgram("post_pass", "post_pass_vs",
                                                      "simple_ps");
      compProgTint = rm.shaderManager.createProgram("post_tint", "post_pass_vs",
                                                    "tint_ps");
   }

   public void setSize(int width, int height)
   {
      // Unchanged dimensions leave dirty alone, so repeated calls with the same size cause no
      // reallocation.
      if (width != this.fbWidth ||
          height != this.fbHeight)
      {
         this.fbWidth = width;
         this.fbHeight = height;
         this.dirty = true;
      }
   }

   public void setRayOrigin(Camera camera, Vector3 position)
   {
      // A w of 1 lets the matrix translation apply; dividing by the resulting w gives coordinates
      // in -1..1, which the next call maps to 0..1, e.g. x = -1 gives u = 0 and x = 0.5 gives u =
      // 0.75.
      this.scratchVector4.set(position, 1.0f);
      Matrix4 matViewProj = camera.getMatProjCamera();
      matViewProj.vec4Multiply(this.scratchVector4, this.scratchVector4);
      this.scratchVector4.divide(this.scratchVector4.a);

      this.setRayOrigin(this.scratchVector4.x * 0.5f + 0.5f, this.scratchVector4.y * 0.5f + 0.5f);
   }

   public void setRayOrigin(float u, float v)
   {
      this.raysOriginU = u;
      this.raysOriginV = v;
   }

   public void setDirty()
   {
      this.dirty = true;
   }

   public void process(RenderManager rm, TextureManager.TextureInfo source)
   {
      if (dirty)
      {
         createRenderTargets();
         loadAssets(rm);
         this.dirty = false;
      }
      rm.bind(raysProg);
      rm.bindFrameBuffer(sourceFBBlurred, GL11.GL_COLOR_BUFFER_BIT, true);
      {
         GL20.gl.glDisable(GL11.GL_BLEND);
         // Third component is 0 on the replacing draw and 8 on the additive draw; the fourth is 32
         // in this pass and 16 in the next.
         this.raysProg.setUniform(42, this.raysOriginU, this.raysOriginV, 0.0f, 32.0f);
         GL20.gl.glBindTexture(source.glType, source.glID);
         plane.render(rm.program());

         // ONE, ONE blending sums the second draw onto the first.
         GL20.gl.glEnable(GL11.GL_BLEND);
         GL20.gl.glBlendFunc(GL11.GL_ONE, GL11.GL_ONE);

         this.raysProg.setUniform(42, this.raysOriginU, this.raysOriginV, 8.0f, 32.0f);
         plane.render(rm.program());
      }
      rm.bindFrameBuffer(this.resultFB, GL11.GL_COLOR_BUFFER_BIT, true);
      {
         // Blending is turned off so the first draw replaces the cleared contents; process returns
         // with ONE, ONE blending still enabled.
         GL20.gl.glDisable(GL11.GL_BLEND);
         this.raysProg.setUniform(42, this.raysOriginU, this.raysOriginV, 0.0f, 16.0f);
         // The second pass samples the first pass's output instead of the source.
         sourceFBBlurred.bindColorTexture();
         plane.render(rm.program());

         GL20.gl.glEnable(GL11.GL_BLEND);
         this.raysProg.setUniform(42, this.raysOriginU, this.raysOriginV, 8.0f, 16.0f);
         plane.render(rm.program());

      }
   }

   public void composite(RenderManager rm, float alpha)
   {
      // Negative alpha draws nothing, exactly 1 uses the untinted program, and any other value
      // scales all four channels, e.g. 0.5 gives (0.5, 0.5, 0.5, 0.5).
      if (alpha < 0.0f)
         return;
      if (1.0f == alpha)
         composite(rm, null, GL11.GL_ONE, GL11.GL_ONE);
      else
      {
         this.scratchVector4.set(alpha, alpha, alpha, alpha);
         composite(rm, this.scratchVector4, GL11.GL_ONE, GL11.GL_ONE);
      }
   }

   public void composite(RenderManager rm, Vector4 tint, int srcFactor, int dstFactor)
   {
      if (tint != null)
      {
         rm.bind(compProgTint);
         compProgTint.setUniform(42, tint);
      }
      else
      {
         rm.bind(compProgSimple);
      }

      resultFB.bindColorTexture();
      // Depth testing is left disabled after the draw.
      GL20.gl.glDisable(GL11.GL_DEPTH_TEST);
      GL20.gl.glEnable(GL11.GL_BLEND);
      GL20.gl.glBlendFunc(srcFactor, dstFactor);
      rm.render(plane);
   }

   public void destroyRenderTargets()
   {
      if (sourceFBBlurred != null)
      {
         sourceFBBlurred.destroy();
         sourceFBBlurred = null;
      }

      if (resultFB != null)
      {
         resultFB.destroy();
         resultFB = null;
      }
      // Marks dirty so the next process call recreates the targets.
      this.dirty = true;
   }

   private void createRenderTargets()
   {
      // Old targets are freed before the size check, so an invalid size leaves none allocated.
      destroyRenderTargets();

      // The no-argument constructor gives 0 x 0, so process throws until setSize supplies positive
      // dimensions.
      if (fbWidth <= 0 || fbHeight <= 0)
      {
         String message = String.format("RenderPostRays: Invalid size (%d x %d)", fbWidth, fbHeight);
         throw new RuntimeException(message);
      }

      sourceFBBlurred = new FrameBuffer(fbWidth, fbHeight, GL11.GL_TEXTURE_2D, GL11.GL_RGBA);
      resultFB = new FrameBuffer(fbWidth, fbHeight, GL11.GL_TEXTURE_2D, GL11.GL_RGBA);
   }
}
