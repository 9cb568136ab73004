/**
 * Stand-in for the gears module: preconditions, a stop watch and a thread factory.
 */
module com.e1c.chassis.gears {
	exports com.e1c.chassis.gears.base;
	exports com.e1c.chassis.gears.time;
	exports com.e1c.chassis.gears.concurrent;
}
