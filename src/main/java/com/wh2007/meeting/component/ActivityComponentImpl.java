/*
 * Wires each activity type to a freshly created presenter through MvpBinder, with one inject
 * overload per activity. A Builder collects an ActivityModule and a ServiceComponent, checks that
 * both are present, and constructs the component. The constructor wraps an ActivityProvider in a
 * DoubleCheck. The inject methods are declared on this class, not on the empty ActivityComponent
 * interface. Callers therefore need the ActivityComponentImpl type, for example by casting the
 * result of build(), to call them.
 */
package com.wh2007.meeting.component;

import com.wh2007.meeting.di.module.ActivityModule;
import com.wh2007.meeting.di.module.ActivityProvider;
import com.wh2007.meeting.presenter.AttendeeDetailPresenter;
import com.wh2007.meeting.presenter.AttendeeListPresenter;
import com.wh2007.meeting.presenter.ChatPresenter;
import com.wh2007.meeting.presenter.EventFragment;
import com.wh2007.meeting.presenter.HallListPresenter;
import com.wh2007.meeting.presenter.LoginPresenter;
import com.wh2007.meeting.presenter.MoreFragment;
import com.wh2007.meeting.presenter.MorePresenter;
import com.wh2007.meeting.presenter.MorePresenter2;
import com.wh2007.meeting.presenter.MultiVideoPresenter;
import com.wh2007.meeting.presenter.ReceiverPresenter;
import com.wh2007.meeting.presenter.RoomPresenter2;
import com.wh2007.meeting.presenter.ServerAddressPresenter;
import com.wh2007.meeting.presenter.SingleVideoPresenter;
import com.wh2007.meeting.presenter.SplashPresenter;
import com.wh2007.meeting.ui.activities.AttendeeActivity;
import com.wh2007.meeting.ui.activities.AttendeeDetailsActivity;
import com.wh2007.meeting.ui.activities.CallUpActivity;
import com.wh2007.meeting.ui.activities.ChatActivity;
import com.wh2007.meeting.ui.activities.FileShareActivity;
import com.wh2007.meeting.ui.activities.HallActivity;
import com.wh2007.meeting.ui.activities.IPConfigActivity;
import com.wh2007.meeting.ui.activities.LoginActivity;
import com.wh2007.meeting.ui.activities.MoreActivity;
import com.wh2007.meeting.ui.activities.MultipleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.PickReceiverActivity;
import com.wh2007.meeting.ui.activities.RoomActivity;
import com.wh2007.meeting.ui.activities.SingleVideoPlayActivity;
import com.wh2007.meeting.ui.activities.SplashActivity;
import com.wh2007.meeting.ui.activities.UpdateAudioActivity;
import com.wh2007.meeting.ui.activities.UpdateCameraActivity;
import com.wh2007.mvp.base.MvpBinder;

import dagger.internal.DoubleCheck;

public final class ActivityComponentImpl implements ActivityComponent {
    /**
     * Private, so instances come only from Builder.build(), which has already checked that both
     * dependencies are set.
     */
    private ActivityComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The provider built from the activity module is wrapped in a DoubleCheck. The service
     * component is required by the builder but is not read here.
     */
    private void initialize(final Builder builder) {
        DoubleCheck.provider(new ActivityProvider(builder.activityModule));
    }

    /**
     * Each call creates a new presenter, so injecting the same activity twice binds two distinct
     * presenter instances, and no presenter is shared between activities.
     */
    public void inject(SplashActivity splashActivity) {
        MvpBinder.bindPresenter(splashActivity, new SplashPresenter());
    }

    public void inject(LoginActivity loginActivity) {
        MvpBinder.bindPresenter(loginActivity, new LoginPresenter());
    }

    public void inject(IPConfigActivity iPConfigActivity) {
        MvpBinder.bindPresenter(iPConfigActivity, new ServerAddressPresenter());
    }

    public void inject(RoomActivity roomActivity) {
        MvpBinder.bindPresenter(roomActivity, new RoomPresenter2());
    }

    public void inject(HallActivity hallActivity) {
        MvpBinder.bindPresenter(hallActivity, new HallListPresenter());
    }

    public void inject(AttendeeActivity attendeeActivity) {
        MvpBinder.bindPresenter(attendeeActivity, new AttendeeListPresenter());
    }

    public void inject(ChatActivity chatActivity) {
        MvpBinder.bindPresenter(chatActivity, new ChatPresenter());
    }

    /**
     * MoreActivity is bound to MorePresenter2, while UpdateCameraActivity further down gets
     * MorePresenter.
     */
    public void inject(MoreActivity moreActivity) {
        MvpBinder.bindPresenter(moreActivity, new MorePresenter2());
    }

    public void inject(SingleVideoPlayActivity singleVideoPlayActivity) {
        MvpBinder.bindPresenter(singleVideoPlayActivity, new SingleVideoPresenter());
    }

    public void inject(MultipleVideoPlayActivity multipleVideoPlayActivity) {
        MvpBinder.bindPresenter(multipleVideoPlayActivity, new MultiVideoPresenter());
    }

    public void inject(PickReceiverActivity pickReceiverActivity) {
        MvpBinder.bindPresenter(pickReceiverActivity, new ReceiverPresenter());
    }

    public void inject(AttendeeDetailsActivity attendeeDetailsActivity) {
        MvpBinder.bindPresenter(attendeeDetailsActivity, new AttendeeDetailPresenter());
    }

    public void inject(UpdateCameraActivity updateCameraActivity) {
        MvpBinder.bindPresenter(updateCameraActivity, new MorePresenter());
    }

    /**
     * Bound to a new MoreFragment instance through the same MvpBinder call as the other overloads.
     */
    public void inject(UpdateAudioActivity updateAudioActivity) {
        MvpBinder.bindPresenter(updateAudioActivity, new MoreFragment());
    }

    /**
     * Bound to a new EventFragment instance.
     */
    public void inject(FileShareActivity fileShareActivity) {
        MvpBinder.bindPresenter(fileShareActivity, new EventFragment());
    }

    /**
     * CallUpActivity is given the SplashPresenter type, as a separate instance from the one bound
     * to SplashActivity.
     */
    public void inject(CallUpActivity callUpActivity) {
        MvpBinder.bindPresenter(callUpActivity, new SplashPresenter());
    }

    /**
     * Set both dependencies before build(). The setters reject null at once with
     * NullPointerException, and build() reports a missing dependency with IllegalStateException
     * naming the required type.
     */
    public static final class Builder {
        /**
         * Required; handed to ActivityProvider when the component is constructed.
         */
        private ActivityModule activityModule;

        private ServiceComponent serviceComponent;

        private Builder() {
        }

        /**
         * The builder can be reused; each build() creates a new component and wraps a new
         * provider.
         */
        public ActivityComponent build() {
            // Example: builder().setActivityModule(m).build() without a service component passes
            // this check, then throws IllegalStateException with the ServiceComponent canonical
            // name followed by " must be set".
            if (activityModule == null) {
                throw new IllegalStateException(ActivityModule.class.getCanonicalName() + " must be set");
            }
            if (serviceComponent == null) {
                throw new IllegalStateException(ServiceComponent.class.getCanonicalName() + " must be set");
            }
            return new ActivityComponentImpl(this);
        }

        /**
         * Returns the same builder so calls can be chained; calling it again replaces the earlier
         * module.
         */
        public Builder setActivityModule(ActivityModule activityModule) {
            if (activityModule == null) {
                throw new NullPointerException();
            }
            this.activityModule = activityModule;
            return this;
        }

        /**
         * Same contract as setActivityModule: null fails here, and a second call overwrites the
         * stored value.
         */
        public Builder setServiceComponent(ServiceComponent serviceComponent) {
            if (serviceComponent == null) {
                throw new NullPointerException();
            }
            this.serviceComponent = serviceComponent;
            return this;
        }
    }
}
