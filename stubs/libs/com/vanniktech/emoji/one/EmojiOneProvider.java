// Stand-in for com.vanniktech:emoji-one's EmojiOneProvider. The registry serves emoji-one only at
// 0.5.1, which does not run with the served emoji library (0.7.0); the served emoji-google 0.7.0
// package does the work: its emoji set and images are handed on unchanged.
package com.vanniktech.emoji.one;

import androidx.annotation.NonNull;

import com.vanniktech.emoji.EmojiProvider;
import com.vanniktech.emoji.emoji.EmojiCategory;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public final class EmojiOneProvider implements EmojiProvider {
    private final EmojiProvider provider = new GoogleEmojiProvider();

    @Override @NonNull public EmojiCategory[] getCategories() {
        return provider.getCategories();
    }
}
