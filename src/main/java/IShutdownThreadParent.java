/**
 * Contract for components that perform a shutdown step; MCLogger implements it.
 */
interface IShutdownThreadParent {
	public abstract void shutdown();
}
