/*
 * Declares the app's activity as a GameActivity that adds no behaviour of its own.
 */
package com.rensavo.facility47free;

import org.velritor.lime.GameActivity;

public class MainActivity extends GameActivity 
{

}
