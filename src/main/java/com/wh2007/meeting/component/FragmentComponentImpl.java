/*
 * Applies the same wiring as the activity component to four fragment types. Each inject overload
 * binds a newly created presenter to its fragment through MvpBinder. The Builder requires a
 * FragmentModule and a ServiceComponent before build(), and the constructor wraps a
 * FragmentProvider built from the module in a DoubleCheck. The FragmentComponent interface is
 * empty, so callers need the FragmentComponentImpl type to reach inject.
 */
package com.wh2007.meeting.component;

import com.wh2007.meeting.di.module.FragmentModule;
import com.wh2007.meeting.di.module.FragmentProvider;
import com.wh2007.meeting.presenter.ConferenceControlFragment;
import com.wh2007.meeting.presenter.FileShareFragment;
import com.wh2007.meeting.presenter.FileShareUploadPresenter;
import com.wh2007.meeting.presenter.PlaceholderFragment;
import com.wh2007.meeting.ui.fragments.DownloadFragment;
import com.wh2007.meeting.ui.fragments.EmotionCompleteFragment;
import com.wh2007.meeting.ui.fragments.EmotionFragment;
import com.wh2007.meeting.ui.fragments.UploadFragment;
import com.wh2007.mvp.base.MvpBinder;

import dagger.internal.DoubleCheck;

public final class FragmentComponentImpl implements FragmentComponent {
    private FragmentComponentImpl(Builder builder) {
        initialize(builder);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Only the FragmentModule is read here; the ServiceComponent is checked by build() but not
     * passed on.
     */
    private void initialize(final Builder builder) {
        DoubleCheck.provider(new FragmentProvider(builder.fragmentModule));
    }

    /**
     * A new presenter per call: EmotionFragment gets a ConferenceControlFragment instance, and
     * EmotionCompleteFragment below gets a PlaceholderFragment instance.
     */
    public void inject(EmotionFragment emotionFragment) {
        MvpBinder.bindPresenter(emotionFragment, new ConferenceControlFragment());
    }

    public void inject(EmotionCompleteFragment emotionCompleteFragment) {
        MvpBinder.bindPresenter(emotionCompleteFragment, new PlaceholderFragment());
    }

    public void inject(DownloadFragment downloadFragment) {
        MvpBinder.bindPresenter(downloadFragment, new FileShareFragment());
    }

    public void inject(UploadFragment uploadFragment) {
        MvpBinder.bindPresenter(uploadFragment, new FileShareUploadPresenter());
    }

    public static final class Builder {
        private FragmentModule fragmentModule;

        private ServiceComponent serviceComponent;

        private Builder() {
        }

        /**
         * The checks run in order, so with neither dependency set the error names FragmentModule.
         * Each successful call yields a new component.
         */
        public FragmentComponent build() {
            if (fragmentModule == null) {
                throw new IllegalStateException(FragmentModule.class.getCanonicalName() + " must be set");
            }
            if (serviceComponent == null) {
                throw new IllegalStateException(ServiceComponent.class.getCanonicalName() + " must be set");
            }
            return new FragmentComponentImpl(this);
        }

        /**
         * Null is rejected here rather than at build(), so a null argument fails at the call site.
         */
        public Builder setFragmentModule(FragmentModule fragmentModule) {
            if (fragmentModule == null) {
                throw new NullPointerException();
            }
            this.fragmentModule = fragmentModule;
            return this;
        }

        public Builder setServiceComponent(ServiceComponent serviceComponent) {
            if (serviceComponent == null) {
                throw new NullPointerException();
            }
            this.serviceComponent = serviceComponent;
            return this;
        }
    }
}
