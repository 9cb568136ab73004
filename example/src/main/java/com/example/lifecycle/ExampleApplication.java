package com.example.lifecycle;

import com.e1c.chassis.app.lifecycle.api.LifecycleStage;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Declares two lifecycle stages: "storage" (the group of its own name) first, then "service" with the group "web".
 * Runs until it is stopped (Ctrl-C), then deactivates its beans in reverse.
 */
@SpringBootApplication
@LifecycleStage(name = "storage")
@LifecycleStage(name = "service", lifecycleGroups = "web")
public class ExampleApplication {
	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
