package quarivia;

import java.util.HashMap;
import java.util.Map;

/**
 * The controller's settings: their values by numeric id, and asynccfgsave, the time (ms) when
 * they last changed and are due to be saved.
 */
public class Settings
{
	/**
	 * Keyed by numeric id; getSetting gives "" for an id that is missing.
	 */
	public final Map<Integer,String> values = new HashMap<>();
	public long asynccfgsave = 0;
}
