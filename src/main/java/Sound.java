/**
 * Sounds with no-op default methods; register pushes each onto a static list, which stopAll walks
 * to stop every registered sound.
 */
public abstract class Sound {

	public boolean isPlaying() {return false;};
	
	public void stop() {};
	
	public void play() {};
	
	public void setLoopCount(int loopCount) {};

	static void register(Sound o)
	{
		o.next = head;
		head = o;
	}
	
	static void stopAll()
	{
		for (Sound o = head; o != null; o = o.next)
		{
			o.stop();
		}
	}
	
	private static Sound head;
	
	private Sound next;
	
}
