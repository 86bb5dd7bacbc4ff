/*
 * Inactive state that keeps every inherited text and color unchanged.
 */
package com.selrinia.access.ui.state;

public class FutureState extends InactiveState
{
    public FutureState(StateMachine stateMachine)
    {
        super(stateMachine);
    }
}
