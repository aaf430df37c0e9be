/*
 * Lifecycle hooks a presenter receives from its view.
 */
package com.mivetor.kwb.exam.presenter;

public interface IPresenter {
    void resume();

    void pause();

    void destroy();
}
