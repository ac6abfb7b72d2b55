/*
 * Defines a one-method contract for requesting a payment with an integer argument.
 */
package com;

public abstract interface SmsPay
{
  public abstract void pay(int paramInt);
}
