/*
 * Dagger component for the chat screen that builds a provider graph once in its constructor and
 * uses it to inject a ChatPresenter into ChatFragment. The application context and both executors
 * come from ApplicationComponent through small delegating providers. The activity context and
 * ChatView come from ChatModule. The activity context, view and presenter providers are wrapped in
 * DoubleCheck, so each component instance creates each of them at most once. Instances are
 * obtained through builder, which requires both dependencies before build.
 */
package br.com.qualerio.progress.presentation.chat;

import android.content.Context;

import br.com.qualerio.progress.data.api.ChatApi_Factory;
import br.com.qualerio.progress.data.mapper.ChatEntityRequestMapper_Factory;
import br.com.qualerio.progress.data.repository.ChatRepository_Factory;
import br.com.qualerio.progress.di.PostThreadExecutor;
import br.com.qualerio.progress.di.ThreadExecutor;
import br.com.qualerio.progress.di.component.ApplicationComponent;
import br.com.qualerio.progress.presentation.base.SceneModule_ProvideActivityContextFactory;
import br.com.qualerio.progress.presentation.mapper.ErrorViewModelMapper_Factory;

import com.google.errorprone.annotations.CanIgnoreReturnValue;

import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DaggerChatComponent implements ChatComponent {
  private ChatApi_Factory chatApiProvider;

  private ApplicationContextProvider contextProvider;

  private ChatRepository_Factory chatRepositoryProvider;

  private Provider<Context> provideActivityContextProvider;

  private ErrorViewModelMapper_Factory errorViewModelMapperProvider;

  private SenderViewModelMapper_Factory senderViewModelMapperProvider;

  private ChatMessageViewModelMapper_Factory chatMessageViewModelMapperProvider;

  private ApplicationThreadExecutorProvider threadExecutorProvider;

  private ApplicationPostThreadExecutorProvider postThreadExecutorProvider;

  private Provider<ChatView> provideChatView$app_releaseProvider;

  private Provider<ChatPresenter> chatPresenterProvider;

  private DaggerChatComponent(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  private void initialize(final Builder builder) {
    // Order matters here: each field is assigned before any factory that takes it as an argument,
    // because factories capture the value at creation and would otherwise hold null.
    this.chatApiProvider = ChatApi_Factory.create(ChatEntityRequestMapper_Factory.create());
    // These Application* providers keep a reference to the application component and query it only
    // when get is called.
    this.contextProvider = new ApplicationContextProvider(builder.applicationComponent);
    // The repository receives the application context, while the mappers below receive the
    // activity context from chatModule.
    this.chatRepositoryProvider = ChatRepository_Factory.create(chatApiProvider, contextProvider);
    this.provideActivityContextProvider = DoubleCheck.provider(SceneModule_ProvideActivityContextFactory.create(builder.chatModule));
    this.errorViewModelMapperProvider = ErrorViewModelMapper_Factory.create(provideActivityContextProvider);
    this.senderViewModelMapperProvider = SenderViewModelMapper_Factory.create(provideActivityContextProvider);
    this.chatMessageViewModelMapperProvider = ChatMessageViewModelMapper_Factory.create(provideActivityContextProvider, senderViewModelMapperProvider);
    this.threadExecutorProvider = new ApplicationThreadExecutorProvider(builder.applicationComponent);
    this.postThreadExecutorProvider = new ApplicationPostThreadExecutorProvider(builder.applicationComponent);
    this.provideChatView$app_releaseProvider = DoubleCheck.provider(ChatModule_ProvideChatView$app_releaseFactory.create(builder.chatModule));
    // Because of DoubleCheck, the first get builds the presenter and later calls on the same
    // component, such as a second inject, receive that same instance.
    this.chatPresenterProvider = DoubleCheck.provider(ChatPresenter_Factory.create(chatRepositoryProvider, errorViewModelMapperProvider, chatMessageViewModelMapperProvider, threadExecutorProvider, postThreadExecutorProvider, provideChatView$app_releaseProvider));
  }

  @Override
  public void inject(ChatFragment fragment) {
    injectChatFragment(fragment);
  }

  @CanIgnoreReturnValue
  private ChatFragment injectChatFragment(ChatFragment instance) {
    ChatFragment_MembersInjector.injectPresenter(instance, chatPresenterProvider.get());
    return instance;
  }

  public static final class Builder {
    private ChatModule chatModule;

    private ApplicationComponent applicationComponent;

    private Builder() {
    }

    /**
     * A missing dependency fails here with an IllegalStateException naming its type, rather than
     * later during injection.
     */
    public ChatComponent build() {
      if (chatModule == null) {
        throw new IllegalStateException(ChatModule.class.getCanonicalName() + " must be set");
      }
      if (applicationComponent == null) {
        throw new IllegalStateException(ApplicationComponent.class.getCanonicalName() + " must be set");
      }
      return new DaggerChatComponent(this);
    }

    public Builder chatModule(ChatModule chatModule) {
      // Null is rejected at set time, so build only has to check for a value that was never set.
      this.chatModule = Preconditions.checkNotNull(chatModule);
      return this;
    }

    public Builder applicationComponent(ApplicationComponent applicationComponent) {
      this.applicationComponent = Preconditions.checkNotNull(applicationComponent);
      return this;
    }
  }

  /**
   * Each get asks ApplicationComponent again without caching and fails if it returns null; the two
   * executor providers below work the same way.
   */
  private static class ApplicationContextProvider implements Provider<Context> {
    private final ApplicationComponent applicationComponent;

    ApplicationContextProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public Context get() {
      return Preconditions.checkNotNull(applicationComponent.context(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ApplicationThreadExecutorProvider implements Provider<ThreadExecutor> {
    private final ApplicationComponent applicationComponent;

    ApplicationThreadExecutorProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public ThreadExecutor get() {
      return Preconditions.checkNotNull(applicationComponent.threadExecutor(), "Cannot return null from a non-@Nullable component method");
    }
  }

  private static class ApplicationPostThreadExecutorProvider implements Provider<PostThreadExecutor> {
    private final ApplicationComponent applicationComponent;

    ApplicationPostThreadExecutorProvider(ApplicationComponent applicationComponent) {
      this.applicationComponent = applicationComponent;
    }

    @Override
    public PostThreadExecutor get() {
      return Preconditions.checkNotNull(applicationComponent.postThreadExecutor(), "Cannot return null from a non-@Nullable component method");
    }
  }
}
