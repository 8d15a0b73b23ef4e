/*
 * Lists the kinds of plan entry whose names LocalPlan stores as strings.
 */
package br.com.qualerio.progress.data.model

import java.io.Serializable

enum class LocalPlanType : Serializable {
    Plan,
    Link,
}
