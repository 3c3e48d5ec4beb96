/*
 * A builder collects the one required AppModule, and build() constructs the component, which hands
 * that module to an AppProvider. The activity and fragment builders require a ServiceComponent of
 * this type.
 */
package com.wh2007.meeting.component;

import com.wh2007.meeting.di.module.AppModule;
import com.wh2007.meeting.di.module.AppProvider;

import dagger.internal.DoubleCheck;

/**
 * Application-level component whose only effect is wrapping an AppProvider in a DoubleCheck at build
 * time.
 */
public final class ServiceComponentImpl implements ServiceComponent {
    private ServiceComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    private void initialize(final Builder builder) {
        DoubleCheck.provider(new AppProvider(builder.serviceModule));
    }

    public static final class Builder {
        private AppModule serviceModule;

        private Builder() {
        }

        /**
         * Throws IllegalStateException if setServiceModule was never called; otherwise each call
         * yields a new component.
         */
        public ServiceComponent build() {
            if (serviceModule == null) {
                throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
            }
            return new ServiceComponentImpl(this);
        }

        /**
         * Null is rejected at once with NullPointerException; a second call replaces the stored
         * module.
         */
        public Builder setServiceModule(AppModule serviceModule) {
            if (serviceModule == null) {
                throw new NullPointerException();
            }
            this.serviceModule = serviceModule;
            return this;
        }
    }
}
