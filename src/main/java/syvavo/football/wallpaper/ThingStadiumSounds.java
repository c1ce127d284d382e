/*
 * Places a touchable stadium-sound model at the given origin and toggles the fan chant on the
 * shared player each time it is touched.
 */
package syvavo.football.wallpaper;

import syvavo.football.DortmundMediaPlayer;

import valrarix._engine30.Thing;
import valrarix._engine30.Vector3;

public class ThingStadiumSounds extends Thing 
{		
	protected final DortmundMediaPlayer player;
	
	public ThingStadiumSounds(DortmundMediaPlayer player, Vector3 origin) 
	{
		super();
		shaderName = "simple";
		meshName = "stadium_sound";
		
		touch_isTouchable = true;
		touch_radius = 0.2F;

		hidden = false;
		
		this.player = player;
		this.origin.set(origin);
	}

	/**
	 * The base touch handling runs first, then the player's playing state decides the toggle, so
	 * while anything is playing a touch stops the chant rather than starting it.
	 */
	@Override protected void onTouch(float screenOffsetX, float screenOffsetY, float touchAmount, int actionType) 
	{
		super.onTouch(screenOffsetX, screenOffsetY, touchAmount, actionType);
		// Touching the sound model toggles the fan chants on and off.
		if (player.isPlaying() == false)
		{
			player.playFanChant();
		}
		else
		{
			player.stopFanChant();
		}
	}
}
