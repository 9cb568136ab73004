/**
 * Stand-in for the module which hands on the concurrency annotations (ThreadSafe, NotThreadSafe, Immutable) of
 * net.jcip:jcip-annotations, read here as the automatic module jcip.annotations.
 */
module com.e1c.jcip.annotations {
	requires transitive jcip.annotations;
}
