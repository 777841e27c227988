// Stand-in for the Facebook SDK's Response: carries nothing.
package com.facebook;

public class Response
{
}
