/*
 * Supplies ChatEntityRequestMapper objects to Dagger with no inputs, so one shared factory serves
 * every caller.
 */
package br.com.qualerio.progress.data.mapper;

import dagger.internal.Factory;

public final class ChatEntityRequestMapper_Factory implements Factory<ChatEntityRequestMapper> {
  private static final ChatEntityRequestMapper_Factory INSTANCE = new ChatEntityRequestMapper_Factory();

  @Override
  public ChatEntityRequestMapper get() {
    return new ChatEntityRequestMapper();
  }

  public static ChatEntityRequestMapper_Factory create() {
    // Always the same factory, though each get builds a new mapper.
    return INSTANCE;
  }
}
