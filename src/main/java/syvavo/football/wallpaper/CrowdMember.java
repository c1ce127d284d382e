/*
 * One animated crowd figure: it takes a mesh named by its number and a skin tone drawn from a
 * shared static pool. Each render call advances its looping animation at double speed and draws
 * the current frame with that tone.
 */
package syvavo.football.wallpaper;

import valrarix._engine30.AnimPlayer;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.Mesh;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.SysLog;
import valrarix._engine30.Vector4;

import java.util.ArrayList;
import java.util.Locale;

public class CrowdMember {

	/**
	 * Shared by all members; constructors remove the tones they take, so rebuildSkinToneList
	 * refills the pool for a new crowd.
	 */
	private static ArrayList<Vector4> skinTones = new ArrayList<Vector4>();
	static {
		rebuildSkinToneList();
	}

	private final String meshName;
	private final Vector4 skinTone;
	private final AnimPlayer anim = new AnimPlayer(0, 59, 2.5f, true);

	public CrowdMember(int number) {
		// The number is zero-padded to two digits, so 7 gives crowd_guy_07; the ENGLISH locale
		// keeps the digits ASCII.
		meshName = String.format(Locale.ENGLISH, "crowd_guy_%02d", number);
		SysLog.writeV("Crowd Member: " + meshName);
		int rand = GlobalRand.intRange(0, skinTones.size());
		skinTone = skinTones.get(rand);

		// Tones are taken without replacement until one is left, and every later member then
		// shares that tone; repeated entries make some tones more likely.
		if (skinTones.size() > 1) {
			CrowdMember.skinTones.remove(rand);
		}
	}

	public void render(RenderManager rm, float timeDeltaS) {
		anim.update(timeDeltaS * 2.f);
		ShaderProgram prog = rm.program();
		prog.setUniform(45, skinTone);
		Mesh mesh = rm.meshManager.getMeshByName(meshName);
		rm.renderFrame(mesh, anim.getCurrentFrame());
	}

	public static void rebuildSkinToneList() {
		skinTones.clear();
		skinTones.add(Vector4.fromRGB255(240, 188, 151, 255));
		skinTones.add(Vector4.fromRGB255(166, 104, 89, 255));
		skinTones.add(Vector4.fromRGB255(195, 136, 106, 255));
		skinTones.add(Vector4.fromRGB255(166, 104, 89, 255));
		skinTones.add(Vector4.fromRGB255(88, 59, 55, 255));
		skinTones.add(Vector4.fromRGB255(220, 194, 159, 255));
		skinTones.add(Vector4.fromRGB255(88, 59, 55, 255));
	}

}
