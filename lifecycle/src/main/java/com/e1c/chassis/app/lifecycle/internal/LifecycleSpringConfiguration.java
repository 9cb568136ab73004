/*
 * Registers the lifecycle Spring configuration under its chassis key and component-scans this
 * internal package for its beans.
 */
package com.e1c.chassis.app.lifecycle.internal;

import com.e1c.chassis.app.autoconfigure.ChassisSpringConfiguration;

import org.springframework.context.annotation.ComponentScan;

@ChassisSpringConfiguration("chassis.app.lifecycle.Configuration")
@ComponentScan("com.e1c.chassis.app.lifecycle.internal")
class LifecycleSpringConfiguration
{
	
}
