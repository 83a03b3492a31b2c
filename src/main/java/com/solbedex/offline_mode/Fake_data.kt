/*
 * Holds one JSON document in the layered feature layout that FenceHelper's mapping methods read.
 */
package com.solbedex.offline_mode

/**
 * The top-level object has one key per layer, here "test_layer", and its "features" array holds
 * three Polygon features. Each feature's properties carry a fence_id, and its geometry has a
 * single ring whose last pair repeats the first, so the ring is already closed when
 * convertToGeometry turns it into WKT. The "bbox" arrays are never read by mapToFences or
 * mapToFenceViews. Passed to mapToFences, this text gives three fences with ids 1, 2 and 3, named
 * home, echt and allenby in that order.
 */
const val RESPONSE_JSON =
    """
    {
  "test_layer": {
    "features": [
      {
        "type": "Feature",
        "geometry": {
          "type": "Polygon",
          "coordinates": [
            [
              [
                32.820054009580794, 34.958038322594085
              ],
              [
                32.821597250695795, 34.958594380720555
              ],
              [
                32.820923445576845, 34.960702343191265
              ],
              [
                32.81935847786782, 34.960598870739304
              ],
              [
                32.820054009580794, 34.958038322594085
              ]
            ]
          ]
        },
        "bbox": [
          115.8730346660444,
          -31.96261368235622,
          115.873484232125,
          -31.962272683570582
        ],
        "properties": {
          "fence_id": "home"
        }
      },
      {
        "type": "Feature",
        "geometry": {
          "type": "Polygon",
          "coordinates": [
            [
              [
                32.82304425144098, 34.95758201475531
              ],
              [
                32.82134644283665, 34.957189202193774
              ],
              [
                32.82001649354868, 34.956942303202254
              ],
              [
                32.820365425496846, 34.95459649619357
              ],
              [
                32.82339319953721, 34.95505654193731
              ],
              [
                32.82304425144098, 34.95758201475531
              ]
            ]
          ]
        },
        "bbox": [
          115.8730346660444,
          -31.96261368235622,
          115.873484232125,
          -31.962272683570582
        ],
        "properties": {
          "fence_id": "echt"
        }
      },
      {
        "type": "Feature",
        "geometry": {
          "type": "Polygon",
          "coordinates": [
            [
              [
               32.831831398917835, 34.965818593306096
              ],
              [
                32.829368497887245, 34.96610846756396
              ],
              [
                32.82852936968341, 34.971036405855
              ],
              [
                32.83049152046279, 34.97226050157582
              ],
              [
                32.832413215379965, 34.9703763392165
              ],
              [
               32.831831398917835, 34.965818593306096
              ]
            ]
          ]
        },
        "bbox": [
          115.8730346660444,
          -31.96261368235622,
          115.873484232125,
          -31.962272683570582
        ],
        "properties": {
          "fence_id": "allenby"
        }
      }
      ]
    }
  }  
"""
