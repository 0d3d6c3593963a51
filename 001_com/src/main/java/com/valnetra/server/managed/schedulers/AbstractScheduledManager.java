/*
 * Base for Dropwizard-managed schedulers: a BladeRunner keeps a thread-safe list of objects, each
 * paired with the time it was scheduled, and syncs that list against a database fetch supplied by
 * a subclass. Objects already in the list keep their original timestamp across refills.
 */
package com.valnetra.server.managed.schedulers;

import com.valnetra.server.ServerAppConfiguration;
import com.valnetra.server.model.HasId;
import com.valnetra.server.services.AuthenticationService;

import io.dropwizard.lifecycle.Managed;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractScheduledManager implements Managed {

    protected ServerAppConfiguration configuration;
    Duration runIntervalSec = Duration.ofSeconds(5);
    boolean schedulerShouldRun = false;
    boolean continueProcess = true;
    int SECONDS_IN_MINUTE = 60;
    String adminToken;
    AuthenticationService authService;

    abstract void removeScheduledElement(String elementId);

    abstract class BladeRunner<T extends HasId> implements Runnable {
        /**
         * The copy-on-write list lets streams over it run while removals or refills change it.
         */
        List<Pair<T, LocalDateTime>> scheduledObjects = new CopyOnWriteArrayList<>();

        abstract List<T> getObjectsFromDatabase();

        /**
         * Only the first pair with a matching id is removed; an unknown id leaves the list
         * unchanged.
         */
        synchronized void removeScheduledElement(String elementId) {
            Optional maybeObjectToRemove = scheduledObjects.stream().filter(ob -> ob.getKey().getId().equals(elementId)).findFirst();
            if (maybeObjectToRemove.isPresent()) {
                int index = scheduledObjects.indexOf(maybeObjectToRemove.get());
                scheduledObjects.remove(index);
            }
        }

        List<Pair<T, LocalDateTime>> refillScheduledObjectsCollection() {
            List<T> allObjects = getObjectsFromDatabase();

            // Example: scheduled {A, B} and fetched {B, C} gives {B, C}, where B keeps its old
            // time and C is stamped now.
            scheduledObjects.removeIf(obj -> {
                String scheduledObjectId = obj.getKey().getId();
                return allObjects.stream().noneMatch(dbObject -> dbObject.getId().equals(scheduledObjectId));
            });

            for (T objectToSchedule : allObjects) {
                // Checking the growing list means a duplicate id in the fetch is added only once.
                boolean objAlreadyScheduled = scheduledObjects.stream().anyMatch(scheduledItem -> scheduledItem.getKey().getId().equals(objectToSchedule.getId()));
                if (objAlreadyScheduled) continue;

                scheduledObjects.add(Pair.of(objectToSchedule, LocalDateTime.now()));
            }
            // The live list is returned, not a copy.
            return scheduledObjects;
        }
    }
}
