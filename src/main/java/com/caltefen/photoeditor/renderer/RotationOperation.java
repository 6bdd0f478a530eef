/*
 * Operation record that stores the angle of a rotation step; the angle is 0 until setAngle is
 * called.
 */
package com.caltefen.photoeditor.renderer;

class RotationOperation implements IActionQueue.IRotationOperation
{
		private float m_angle;	

		@Override
		public int getType()
		{
			return TYPE_ROTATION;
		}

		@Override
		public float getAngle()
		{
			return m_angle;
		}

		@Override
		public void setAngle(float angle)
		{
			m_angle = angle;			
		}
}
