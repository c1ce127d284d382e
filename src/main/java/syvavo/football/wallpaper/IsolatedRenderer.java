package syvavo.football.wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import syvavo.football.DortmundMediaPlayer;
import syvavo.football.VersionDefinition;

import com.bulletphysics.collision.broadphase.AxisSweep3;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.collision.shapes.StaticPlaneShape;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;
import com.syvavo.ads.InAppAction;
import com.google.android.gms.analytics.Tracker;

import valrarix._syvavo.GMailCheckTask;
import valrarix._syvavo.MissedCallCheckTask;
import valrarix._syvavo.SMSCheckTask;
import valrarix._engine30.AnimPlayer;
import valrarix._engine30.AppContext;
import valrarix._engine30.BaseRenderer;
import valrarix._engine30.Camera;
import valrarix._engine30.FrameBuffer;
import valrarix._engine30.GL20;
import valrarix._engine30.GL20ConfigChooser;
import valrarix._engine30.GlobalTime;
import valrarix._engine30.Mesh;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.ThingManager;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

import java.util.Calendar;

import javax.vecmath.Vector3f;

public final class IsolatedRenderer extends BaseRenderer
    implements SharedPreferences.OnSharedPreferenceChangeListener,
               GMailCheckTask.GMailCheckListener,
               SMSCheckTask.SMSCheckListener,
               MissedCallCheckTask.MissedCallCheckListener{
  static final String SHADER_FLAG = "flag";
  static final String SHADER_FLAG_DIFFUSE = "flag_diffuse";
  static final String SHADER_CROWD_GUY = "crowd_guy";
  static final String SHADER_BALL = "ball";
  static final String SHADER_SIMPLE = "simple";
  static final String SHADER_DETAIL = "detail";
  static final String SHADER_SCROLL = "scroll";
  static final String SHADER_TINT = "tint";
  static final String SHADER_CROWD = "crowd";
  static final String NOTIFICATION_GMAIL = "gmail";
  static final String NOTIFICATION_MISSEDCALL = "call";
  static final String NOTIFICATION_SMS = "sms";
  private final float WALL_X = 35.0f;
  private final float WALL_FRONT_Y = 62.0f;
  private final float WALL_BACK_Y = -10.0f;
  public final float CEILING_Z = 10.0f;
  private final float FLOOR_Z = 0.0f;

  private final float DOUBLE_TAP_S = 0.35f;
  private float lastTouchTime = 0.0f;

  private DiscreteDynamicsWorld dynamicWorld;
  private Mesh flagMesh;
  private AnimPlayer flagAnim;

  private FrameBuffer flagFBDiffuse;

  private FrameBuffer crowdFBDiffuse;

  private final Vector3 tempImpulseVector = new Vector3();

  private boolean showAltScreen = false;

  private String[] goalAds = {"dortmund1c","dortmund1c_alt","dortmund1c_3"};
  private int currentGoalAd = 0;

  private float skyOffsetX = 0.0f;

  private final GlobalTime time = new GlobalTime();

  public Camera cameraScene = new Camera(Camera.MODE_PERSPECTIVE);
  private float cameraOffsetDesired = 0.5f;
  private float cameraOffset = cameraOffsetDesired;
  public Vector3 cameraPos = new Vector3();
  private Vector3 cameraLookPos = new Vector3();

  public float centerDriftMultiplier = 0.0f;
  private final Vector3 impulseDelta = new Vector3();

private final DortmundMediaPlayer player;

  private final String[] texturesNoMip = {
    "dortmund_field",
    "dortmund_field_night",
    "dortmund1",
    "dortmund1_night",
    "dortmund2",
    "dortmund2_night",
    "dortmund3",
    "dortmund3_night",
    "dortmund4",
    "dortmund4_night",
    "dortmund_screen_alt",
    "dortmund_screen1",
    "dortmund_screen2",
    "dortmund_ball",
    "dortmund1c",
    "dortmund1c_alt"
  };

  public Camera notificationsCamera = new Camera(Camera.MODE_PERSPECTIVE);
  public Vector3 notificationCameraPos = new Vector3();
  private Vector3 notificationCameraLookPos = new Vector3();

  private int notifyCallCount = -1;
  private int notifyEMailCount = -1;
  private int notifySMSCount = -1;
  public ThingNotification notificationMissedCall;
  public ThingNotification notificationGmail;
  public ThingNotification notificationSMS;
  private ThingManager notificationManager = new ThingManager();

  private final Object prefsLock = new Object();
  private boolean prefsChanged = true;
  private boolean prefSettingsShortcut = true;
  public boolean prefNotificationSounds = true;
  private boolean prefShowBall;
  private boolean prefInteractiveBall;
  public boolean prefSoundFX;
  private String prefFlagTexture = AppContext.getResourceString("pref_flag_style_def");
  private ThingManager ballManager = new ThingManager();

  private Vector3 shootingBallOrigin = new Vector3(0.0f,0.0f,2.0f);
  private boolean isBallLoaded = false;

  private String[] todSkyTex = {"sky_night","sky_dawn","sky_day","sky_dusk"};  //4
  private String skyTexture;
  private String stadiumFieldTex;
  private String stadium1Tex;
  private String stadium1bTex;
  private String stadium2Tex;
  private String stadium3Tex;
  private String stadium4Tex;
  private String stadiumWindowTex;
  private String stadiumLightsTex;

  private Camera camFlagRTT = new Camera(Camera.MODE_ORTHO);
  private boolean reloadFlagAssets = true;

  private final CrowdMember[] crowdMembers = new CrowdMember[8];
  private CrowdSection crowdSection_north;
  private Camera camCrowdRTT = new Camera(Camera.MODE_ORTHO);
  private final AnimPlayer crowdAnim = new AnimPlayer(0,59,5.0f, true);

  private ThingManager soundManager = new ThingManager();
  private float SCREEN_SWAP_VAL = 25f;  //25 seconds
  private float screenTimer = SCREEN_SWAP_VAL;

  protected final Tracker tracker;

  public IsolatedRenderer(Tracker tracker){
    this.tracker = tracker;
    CrowdSection.SubSection[] subs = CrowdSectionParser.parse("crowd_sections_north");
    crowdSection_north = new CrowdSection(subs,1.55f);

    CrowdMember.rebuildSkinToneList();
    for(int idx = 0; idx < crowdMembers.length; ++idx){
      crowdMembers[idx] = new CrowdMember(idx);
    }

    camCrowdRTT.setPositionAndLook(0,-1.0f,0.0f, 0,0,0, 0,0,1);
    camCrowdRTT.setLensOrtho(-4, 4, -4, 4, -1.0f, 1.0f);
    setUpPhysicsWorld();
    SharedPreferences prefs = getSharedPreferences();
    prefs.registerOnSharedPreferenceChangeListener(this);
    player = new DortmundMediaPlayer(AppContext.getContext());
  }

  private void setUpPhysicsWorld(){
    AxisSweep3 broadphase;
    DefaultCollisionConfiguration collisionConfiguration;
    CollisionDispatcher dispatcher;
    SequentialImpulseConstraintSolver solver;
    collisionConfiguration = new DefaultCollisionConfiguration();
    dispatcher = new CollisionDispatcher(collisionConfiguration);
    javax.vecmath.Vector3f worldAabbMin = new javax.vecmath.Vector3f(-2,-2,-2);
    javax.vecmath.Vector3f worldAabbMax = new javax.vecmath.Vector3f(2,2,2);
    broadphase = new AxisSweep3(worldAabbMin, worldAabbMax);
    solver = new SequentialImpulseConstraintSolver();
    dynamicWorld = new DiscreteDynamicsWorld(dispatcher,broadphase,solver,collisionConfiguration);
    dynamicWorld.setGravity( new javax.vecmath.Vector3f(0,0,-12));
    setUpPhysicsBoundaries();
  }

  private void setUpPhysicsBoundaries(){
    float mass = 0.0f;
    Vector3f localInertia = new Vector3f(0,0,0);
    DefaultMotionState motionState;
    RigidBodyConstructionInfo rbInfo;
    RigidBody body;

    //floor
    CollisionShape floorShape = new StaticPlaneShape(new javax.vecmath.Vector3f(0.0f,0.0f,1.0f),0.0f);
    Transform transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new Vector3f(0,0,FLOOR_Z));
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,floorShape,localInertia);
    rbInfo.restitution = 0.65f;
    rbInfo.friction = 1.0f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);

    //ceiling
    CollisionShape ceilingShape = new StaticPlaneShape(new javax.vecmath.Vector3f(0.0f,0.0f,-1.0f),0.0f);
    transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new Vector3f(0,0,CEILING_Z) );
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,ceilingShape,localInertia);
    rbInfo.restitution = 0.65f;
    rbInfo.friction = 1.0f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);

    //left wall
    CollisionShape wallShapeLeft = new StaticPlaneShape(new javax.vecmath.Vector3f(1.0f,0.0f,0.0f),0.0f);
    transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new  Vector3f(-WALL_X,0,0) );
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,wallShapeLeft,localInertia);
    rbInfo.restitution = 0.25f;
    rbInfo.friction = 0.5f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);

    //right wall
    CollisionShape wallShapeRight = new StaticPlaneShape(new javax.vecmath.Vector3f(-1.0f,0.0f,0.0f),0.0f);
    transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new  Vector3f(WALL_X,0,0) );
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,wallShapeRight,localInertia);
    rbInfo.restitution = 0.25f;
    rbInfo.friction = 0.5f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);

    //top wall
    CollisionShape wallShapeTop = new StaticPlaneShape(new javax.vecmath.Vector3f(0.0f,-1.0f,0.0f),0.0f);
    transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new  Vector3f(0, WALL_FRONT_Y,0) );
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,wallShapeTop,localInertia);
    rbInfo.restitution = 0.25f;
    rbInfo.friction = 0.5f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);

    //bottom wall
    CollisionShape wallShapeBottom = new StaticPlaneShape(new javax.vecmath.Vector3f(0.0f,1.0f,0.0f),0.0f);
    transform = new Transform();
    transform.setIdentity();
    transform.origin.set( new  Vector3f(0, WALL_BACK_Y,0) );
    motionState = new DefaultMotionState(transform);
    rbInfo = new RigidBodyConstructionInfo(mass,motionState,wallShapeBottom,localInertia);
    rbInfo.restitution = 0.25f;
    rbInfo.friction = 0.5f;
    body = new RigidBody(rbInfo);
    dynamicWorld.addRigidBody(body);
  }

  @Override public void onSharedPreferenceChanged(SharedPreferences prefs, String key){
    synchronized (prefsLock){
      prefsChanged = true;
    }
  }

  public void onTouch(MotionEvent event){
    if (prefInteractiveBall) {
      ballManager.checkTouch(event.getX(), event.getY(), surfaceWidth(), surfaceHeight(), event.getAction());
    }
    notificationManager.checkTouch(event.getX(), event.getY(), surfaceWidth(), surfaceHeight(), event.getAction());
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      if ((time.sTimeElapsed - lastTouchTime) < DOUBLE_TAP_S && prefSoundFX) {
        soundManager.checkTouch(event.getX(), event.getY(), surfaceWidth(), surfaceHeight(), event.getAction());
      }
      lastTouchTime = time.sTimeElapsed;
    }
  }

  public void onAccelerationChanged(float x, float y, float z){
    setImpulseVector(0,0,0);
  }

  public void setImpulseVector(float x, float y, float z){
    tempImpulseVector.set(x,-z,y);
    float angle = 360.0f * (cameraOffset - 0.5f);
    tempImpulseVector.rotateAroundZ(angle);
    float deltaX = Math.abs(impulseDelta.x - tempImpulseVector.x);
    float deltaY = Math.abs(impulseDelta.y - tempImpulseVector.y);
    float deltaZ = Math.abs(impulseDelta.z - tempImpulseVector.z);
    if((deltaX > 0.1f) && (deltaY > 0.1f) && (deltaZ > 0.1f)){
      centerDriftMultiplier -= 0.2f;
      impulseDelta.set(tempImpulseVector.x,tempImpulseVector.y,tempImpulseVector.z);
    }
    else{
      centerDriftMultiplier += 0.03f;
    }
    //clamp
    if(centerDriftMultiplier < 0.0f)
      centerDriftMultiplier = 0.0f;
    else if(centerDriftMultiplier > 1.0f)
      centerDriftMultiplier = 1.0f;
  }

  @Override protected GL20ConfigChooser createConfigChooser(){
    return new GL20ConfigChooser(true);
  }

  @Override public float getRenderFrequencyMax(){
    return 30.0f;
  }

  @Override public void onDestroy(){
    SharedPreferences prefs = getSharedPreferences();
    prefs.unregisterOnSharedPreferenceChangeListener(this);
    super.onDestroy();
    if(isPreview())
      isBallLoaded = false;
  }

  @Override
  public void onPause() {
    if (player!=null && player.isPlaying()){
      player.stop();
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    checkFirstRun();
    checkTimeofDay();
  }

  private void checkTimeofDay(){
    Calendar c = Calendar.getInstance();
    int timeOfDay = c.get(Calendar.HOUR_OF_DAY);
    if(timeOfDay > 5 && timeOfDay < 20){
      boolean isDay = true;
      if(timeOfDay >= 6 && timeOfDay < 11){
        skyTexture = todSkyTex[1];
      }
      else if(timeOfDay >= 11 && timeOfDay < 17){
        skyTexture = todSkyTex[2];
      }
      else if(timeOfDay >= 17 && timeOfDay < 20){ //evening
        skyTexture = todSkyTex[3];
        isDay = false;
      }
      setStadiumTextures(isDay);
    }
    else{
      skyTexture = todSkyTex[0];
      setStadiumTextures(false);
    }
  }

  private void checkFirstRun() {
    SharedPreferences prefs = AppContext.getContext().getSharedPreferences("launch_prefs",VersionDefinition.SHARED_PREFS_MODE);
    boolean isFirstRun = prefs.getBoolean("isfirstrun", true);
    if (isFirstRun) {
      // run first time ops
      InAppAction.registerUserAction(context,"LWP_INSTALL");
      SharedPreferences.Editor e = prefs.edit();
      e.putBoolean("isfirstrun", false);
      e.commit();
    }
  }

  @Override public void onSMSUnreadCountChanged(int count){
    //prevent notification on app start
    if(notifySMSCount < 0)
      notifySMSCount = count;
    if(count > notifySMSCount && notificationSMS == null && notificationMissedCall == null){
      notificationSMS = new ThingNotification(NOTIFICATION_SMS);
      notificationManager.add(notificationSMS);
    }
    notifySMSCount = count;
  }

  @Override public void onGMailUnreadCountChanged(int count){
    //prevent notification on app start
    if(notifyEMailCount < 0)
      notifyEMailCount = count;
    if(count > notifyEMailCount && notificationGmail == null && notificationMissedCall == null && notificationSMS == null){
      notificationGmail = new ThingNotification(NOTIFICATION_GMAIL);
      notificationManager.add(notificationGmail);
    }
    notifyEMailCount = count;
  }

  @Override public void onMissedCallCountChanged(int count){
    //prevent notification on app start
    if(notifyCallCount < 0)
      notifyCallCount = count;
    if(count > notifyCallCount && notificationMissedCall == null){
      notificationMissedCall = new ThingNotification(NOTIFICATION_MISSEDCALL);
      notificationManager.add(notificationMissedCall);
    }
    notifyCallCount = count;
  }

  @Override public void onOffsetsChanged(float x, float y){
    cameraOffsetDesired = x;
  }

  private void addBall(){
    ballManager.clear();
    ThingShootingBall ball = new ThingShootingBall(shootingBallOrigin.x,shootingBallOrigin.y,shootingBallOrigin.z, impulseDelta, this, dynamicWorld, tracker);
    ballManager.add(ball);
    isBallLoaded = true;
  }

  @Override public void onDrawFrame(){
    synchronized (prefsLock){
      if(prefsChanged){
        SharedPreferences prefs = getSharedPreferences();
        boolean def = AppContext.getResourceBoolean("pref_settingsicon_def");
        prefSettingsShortcut = prefs.getBoolean("pref_settingsicon", def);
        def = AppContext.getResourceBoolean("pref_show_ball_def");
        prefShowBall = prefs.getBoolean("pref_show_ball", def);
        def = AppContext.getResourceBoolean("pref_interactive_ball_def");
        prefInteractiveBall = prefs.getBoolean("pref_interactive_ball", def);
        if(!prefInteractiveBall)
          isBallLoaded = false;
        def = AppContext.getResourceBoolean("pref_soundfx_def");
        prefSoundFX = prefs.getBoolean("pref_soundfx", def);
        prefsChanged = false;
      }
    }
    checkFlagAssetReload();

    time.updateTime();
    screenTimer -= time.sTimeDelta;
    if(screenTimer <= 0){
      showAltScreen = !showAltScreen;
      currentGoalAd = (currentGoalAd + 1) % goalAds.length;
      screenTimer = SCREEN_SWAP_VAL;
    }
    GL20.gl.glEnable(GL20.GL_DEPTH_TEST);
    GL20.gl.glDepthMask(true);
    GL20.gl.glDisable(GL20.GL_BLEND);
    GL20.gl.glEnable(GL20.GL_CULL_FACE);
    GL20.gl.glFrontFace(GL20.GL_CCW);
    GL20.gl.glCullFace(GL20.GL_BACK);
    GL20.gl.glClearColor(0f, 0f, 0f, 1f);
    GL20.gl.glClear(GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT);

    updateCrowdRTT(time.sTimeDelta);

    rm.setCamera(cameraScene);
    updateCamera();

    dynamicWorld.stepSimulation(time.sTimeDelta,6,1.0f/120.0f);
    if(!isBallLoaded){
      addBall();
    }

    renderSky(time.sTimeDelta);
    renderStadium();

    //objects
    GL20.gl.glDisable(GL20.GL_DEPTH_TEST);
    if(prefShowBall){
      ballManager.update(time.sTimeDelta);
      ballManager.render(rm);
    }

    soundManager.update(time.sTimeDelta);
    soundManager.render(rm);

    //notifications
    rm.setCamera(notificationsCamera);
    notificationManager.update(time.sTimeDelta);
    notificationManager.render(rm);
  }

  private void setStadiumTextures(boolean isDay){
    stadiumFieldTex = (isDay ) ? "dortmund_field" : "dortmund_field_night";
    stadium1Tex = (isDay) ? "dortmund1" : "dortmund1_night";
    stadium1bTex = (isDay) ? "dortmund1b" : "dortmund1b_night";
    stadium2Tex = (isDay) ? "dortmund2" : "dortmund2_night";
    stadium3Tex = (isDay) ? "dortmund3" : "dortmund3_night";
    stadium4Tex = (isDay) ? "dortmund4" : "dortmund4_night";
    stadiumWindowTex = (isDay) ? "dortmund_windows" : "dortmund_windows_night";
    stadiumLightsTex = (isDay) ? "dortmund_lights" : "dortmund_lights_on";
  }

  private void renderStadium(){
    rm.matModelIdentity();
    GL20.gl.glDisable(GL20.GL_BLEND);
    ShaderProgram sp = rm.shaderManager.getProgram(SHADER_DETAIL);
    rm.bind(sp);
    sp.setSample(20, 1);
    rm.texManager.bindTextureID("grass_detail");
    sp.setSample(15, 0);
    rm.texManager.bindTextureID(stadiumFieldTex);
    sp.setUniform(34, 14.0f, 14.0f, 1.0f);
    rm.render(rm.meshManager.getMeshByName("dortmund_field"));

    ShaderProgram prog = rm.shaderManager.getProgram("simple");
    rm.bind(prog);
    prog.setSample(15, 0);
    if(showAltScreen){
      rm.texManager.bindTextureID("dortmund_screen_alt");
    }
    else{
      rm.texManager.bindTextureID("dortmund_screen1");
    }
    rm.render(rm.meshManager.getMeshByName("dortmund_screen1"));
    if(showAltScreen){
      rm.texManager.bindTextureID("dortmund_screen_alt");
    }
    else{
      rm.texManager.bindTextureID("dortmund_screen2");
    }
    rm.render(rm.meshManager.getMeshByName("dortmund_screen2"));

    rm.texManager.bindTextureID(stadium1Tex);
    rm.render(rm.meshManager.getMeshByName("dortmund1"));
    rm.texManager.bindTextureID(stadium1bTex);
    rm.render(rm.meshManager.getMeshByName("dortmund1b"));
    rm.texManager.bindTextureID(goalAds[currentGoalAd]);
    rm.render(rm.meshManager.getMeshByName("dortmund1c"));
    rm.texManager.bindTextureID(stadium2Tex);
    rm.render(rm.meshManager.getMeshByName("dortmund2"));
    rm.texManager.bindTextureID(stadium3Tex);
    rm.render(rm.meshManager.getMeshByName("dortmund3"));
    rm.texManager.bindTextureID(stadium4Tex);
    rm.render(rm.meshManager.getMeshByName("dortmund4"));

    //transparent stuff
    GL20.gl.glEnable(GL20.GL_BLEND);
    GL20.gl.glBlendFunc(GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA);
    GL20.gl.glDepthMask(false);   //turn off depth writing

    rm.texManager.bindTextureID(stadiumWindowTex);
    rm.render(rm.meshManager.getMeshByName("dortmund_window"));

    renderCrowdSections();

    //bring back the opaque again
    rm.bind(prog);
    prog.setSample(15, 0);
    rm.texManager.bindTextureID("dortmundrail");
    rm.render(rm.meshManager.getMeshByName("dortmund_rail"));
    rm.texManager.bindTextureID("dortmund_goalnet");
    rm.render(rm.meshManager.getMeshByName("dortmund_goalnet"));
    rm.texManager.bindTextureID(stadiumLightsTex);
    rm.render(rm.meshManager.getMeshByName("dortmund_light"));
    GL20.gl.glDepthMask(true);    //turn back on
  }

  private void renderSky(float timeDelta){
    GL20.gl.glDisable(GL20.GL_BLEND);
    rm.matModelIdentity();
    ShaderProgram prog = rm.shaderManager.getProgram("scroll");
    rm.bind(prog);

    skyOffsetX += (0.008f * timeDelta);
    skyOffsetX = skyOffsetX % 1.0f;
    prog.setUniform(32,skyOffsetX, 0.0f, 0.0f);

    prog.setSample(15, 0);
    rm.texManager.bindTextureID(skyTexture);
    rm.render(rm.meshManager.getMeshByName("sky"));
  }

  private void renderCrowdSections(){
    rm.matModelIdentity();
    ShaderProgram prog = rm.shaderManager.getProgram(SHADER_CROWD);
    rm.bind(prog);
    prog.setSample(15, 0);
    crowdFBDiffuse.bindColorTexture();
    GL20.gl.glDepthMask(false);
    crowdSection_north.render(rm);
    GL20.gl.glDepthMask(true);
  }

  @Override public void onContextChanged(){
    reloadFlagAssets = true;
    for(String str : texturesNoMip){
      rm.texManager.loadTextureFromPath(str, false);
    }
    rm.shaderManager.createProgram("simple","simple_vs","simple_ps");
    rm.shaderManager.createProgram("detail","detail_vs","detail_ps");
    rm.shaderManager.createProgram("tint","simple_vs","tint_ps");
    rm.shaderManager.createProgram(SHADER_BALL,"ball_vs","ball_ps");
    rm.shaderManager.createProgram("scroll","scroll_vs","simple_ps");

    rm.shaderManager.createProgram(SHADER_FLAG,"flag_vs","flag_ps");
    rm.shaderManager.createProgram(SHADER_FLAG_DIFFUSE,"simple_vs","flag_diffuse_ps");
    rm.shaderManager.createProgram(SHADER_CROWD_GUY,"animblended_vs","crowd_guy_ps");
    rm.shaderManager.createProgram(SHADER_CROWD,"crowd_vs","crowd_ps");

    crowdFBDiffuse = new FrameBuffer(128,128,GL20.GL_TEXTURE_2D, GL20.GL_RGBA);
    crowdSection_north.upload();
    notificationManager.setRenderer(this);

    soundManager.clear();
    ThingStadiumSounds ssounds = new ThingStadiumSounds(player, new Vector3(00, 90, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-25, 90, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3( 25, 90, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-75, 90, 25));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-95, 50, 35));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-95, 20, 35));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-75, 35, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(-75,  5, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(75, 90, 25));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(95, 50, 35));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(95, 20, 35));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(75, 35, 15));
    soundManager.add(ssounds);
    ssounds = new ThingStadiumSounds(player, new Vector3(75,  5, 15));
    soundManager.add(ssounds);
  }

  @Override protected void onSizeChanged(){}

  private SharedPreferences getSharedPreferences(){
    Context ctx = AppContext.getContext();
    return ctx.getSharedPreferences("WallpaperPrefs", VersionDefinition.SHARED_PREFS_MODE);
  }

  private void updateCamera(){
    float offsetDegrees = 65.0f;
    float yFov = 65.0f;
    if(surfaceAspectRatio() > 1.0f){
      offsetDegrees = 18.0f;
      yFov = 45.0f;
    }
    float offsetStep = time.sTimeDelta * 2.0f;
    cameraOffset += (cameraOffsetDesired-cameraOffset) * offsetStep;

    if (isLandscape()){
      cameraPos.set(0, -20f, 5f);
      cameraLookPos.set(0, 0f, 5f);
      notificationCameraPos.set(0, -20f, 5.0f);
      notificationCameraLookPos.set(0, 0, 5.0f);
    } else{
      cameraPos.set(0, -15.0f, 5.0f);
      cameraLookPos.set(0, 0, 5.0f);
      notificationCameraPos.set(0, -15.0f, 5.0f);
      notificationCameraLookPos.set(0, 0, 5.0f);
    }

    float angle = -offsetDegrees+(2*offsetDegrees*cameraOffset);
    cameraPos.rotateAroundZ(angle);

    cameraScene.setPositionAndLook(
        cameraPos.x, cameraPos.y, cameraPos.z,
        cameraLookPos.x, cameraLookPos.y, cameraLookPos.z,
        0,0,1);
    cameraScene.setLensPerspective(yFov,1.0f, 2000.0f);
    cameraScene.setAspectRatio(surfaceAspectRatio());

    notificationsCamera.setPositionAndLook(
        notificationCameraPos.x,notificationCameraPos.y,notificationCameraPos.z,
        notificationCameraLookPos.x,notificationCameraLookPos.y,notificationCameraLookPos.z,
        0,0,1);
    notificationsCamera.setLensPerspective(yFov,1.0f,500.0f);
    notificationsCamera.setAspectRatio(surfaceAspectRatio());
  }

  private void updateCrowdRTT(float timeDelta){
    crowdAnim.update(timeDelta);
    rm.matModelIdentity();
    rm.setCamera(camCrowdRTT);
    GL20.gl.glClearColor(0,0,0,0);
    rm.bindFrameBuffer(crowdFBDiffuse, GL20.GL_COLOR_BUFFER_BIT | GL20.GL_DEPTH_BUFFER_BIT, true);
    ShaderProgram prog = rm.shaderManager.getProgram(SHADER_CROWD_GUY);
    rm.bind(prog);
    prog.setSample(15, 0);
    rm.texManager.bindTextureID("crowd_mask");
    prog.setUniform(42, Vector4.fromRGB255(255,255,0,255));
    prog.setUniform(43,Vector4.fromRGB255(0,0,0,255));
    prog.setUniform(44,Vector4.fromRGB255(255,255,255,255));
    GL20.gl.glEnable(GL20.GL_BLEND);
    for(int idx = 0; idx < crowdMembers.length; ++idx){
      crowdMembers[idx].render(rm,timeDelta);
    }
    GL20.gl.glDisable(GL20.GL_BLEND);
    rm.bindFrameBuffer(null,0,false);
  }

  private void updateFlagRTT(){
    GL20.gl.glDisable(GL20.GL_CULL_FACE);
    GL20.gl.glDisable(GL20.GL_BLEND);
    rm.setCamera(camFlagRTT);
    rm.matModelIdentity();
    rm.bindFrameBuffer(flagFBDiffuse, GL20.GL_COLOR_BUFFER_BIT, true);
    ShaderProgram prog = rm.shaderManager.getProgram(SHADER_FLAG_DIFFUSE);
    rm.bind(prog);
    prog.setSample(15, 0);
    rm.texManager.bindTextureID(prefFlagTexture);
    prog.setSample(18, 1);
    rm.texManager.bindTextureID("blend_none");
    prog.setSample(20, 2);
    rm.texManager.bindTextureID("blank_flag");
    Mesh mesh = rm.meshManager.getMeshByName("plane");
    rm.render(mesh);
    rm.bindFrameBuffer(null,0,false);
  }

  private void renderFlag(){
    rm.matModelIdentity();
    rm.matModelRotate(-90.0f, 0, 0, 1);
    if (isPortrait()){
      rm.matModelScale(2.2f, 2.2f, 2.2f);
      rm.matModelTranslate(0, 85f, 15f);
    }
    else{
      rm.matModelScale(2f, 2f, 2f);
      rm.matModelTranslate(0, 90f, 0f);
    }
    ShaderProgram prog = rm.shaderManager.getProgram(SHADER_FLAG);
    rm.bind(prog);
    GL20.gl.glEnable(GL20.GL_BLEND);
    GL20.gl.glBlendFunc(GL20.GL_ONE,GL20.GL_ONE_MINUS_SRC_ALPHA);
    prog.setSample(15, 0);
    flagFBDiffuse.bindColorTexture();
    prog.setSample(19, 1);
    rm.texManager.bindTextureID("envmap");
    rm.renderFrameBlend(flagMesh, flagAnim.getCurrentFrame(), flagAnim.getBlendFrame(), flagAnim.getBlendFrameAmount());
  }

  private void checkFlagAssetReload() {

  }
}
