package unnamed;

/** Marks the engine that the loop thread ticks. */
public interface Tickable
{
}
