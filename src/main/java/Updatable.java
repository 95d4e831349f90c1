public abstract class Updatable {

	public boolean isActive() {return false;};
	
	public void onUpdate() {};
	
	public void onDetach() {};
	
	public void onEvent(int r) {};

	static void register(Updatable o)
	{
		o.next = head;
		head = o;
	}
	
	static void updateAll()
	{
		for (Updatable o = head; o != null; o = o.next)
		{
			o.onUpdate();
		}
	}
	
	private static Updatable head;
	
	private Updatable next;
	
}
